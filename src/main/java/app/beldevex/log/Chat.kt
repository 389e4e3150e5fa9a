/*
 * Immutable summary of one conversation; pkg may be null, the other fields may not.
 */
package app.beldevex.log

data class Chat(
    val key: String,
    val title: String,
    val pkg: String?,
    val lastAt: Long,
    val count: Int,
    val preview: String,
)
