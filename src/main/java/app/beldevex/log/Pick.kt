package app.beldevex.log

/**
 * An option with id, label and note; group defaults to empty.
 */
data class Pick(val id: String, val label: String, val note: String, val group: String = "")
