@file:JvmName("WordbooksKt")

package app.beldevex.data

/**
 * internal limits this constant to the module it is compiled in.
 */
internal const val WORD_BATCH = 10
