/*
 * Immutable record of one poem, its lines, translation and gloss.
 */
package app.beldevex.poem

/**
 * Equality and copy() cover all five fields, lines compared element by element.
 */
data class Poem(
    val title: String,
    val author: String,
    val lines: List<String>,
    val translation: String,
    val gloss: String
)
