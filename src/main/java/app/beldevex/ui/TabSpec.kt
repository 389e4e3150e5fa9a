/*
 * Pairs a tab's visible label with the icon drawn for it.
 */
package app.beldevex.ui

data class TabSpec(val label: String, val icon: WxIcon)
