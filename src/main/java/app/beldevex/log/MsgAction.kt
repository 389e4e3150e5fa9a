package app.beldevex.log

/**
 * Pairs a label and danger flag, false by default, with an onPick callback.
 */
data class MsgAction(val label: String, val danger: Boolean = false, val onPick: () -> Unit)
