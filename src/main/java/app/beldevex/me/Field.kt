package app.beldevex.me

/**
 * Names one of two fields; NICK has ordinal 0, BIO 1.
 */
private enum class Field { NICK, BIO }
