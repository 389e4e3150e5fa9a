/*
 * Groups an app's package name, its display label and a minute count.
 */
package app.beldevex.settings

data class AppItem(val pkg: String, val label: String, val minutes: Long)
