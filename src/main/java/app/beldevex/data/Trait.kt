/*
 * Immutable value holding an id plus label, note and prompt strings.
 */
package app.beldevex.data

data class Trait(
    val id: String,
    val label: String,
    val note: String,
    val prompt: String,
)
