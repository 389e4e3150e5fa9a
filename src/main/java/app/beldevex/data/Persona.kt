/*
 * Plain data holder for one persona's text fields, with no behaviour.
 */
package app.beldevex.data

data class Persona(
    val id: String,
    val label: String,
    val group: String,
    val note: String,
    val prompt: String,
)
