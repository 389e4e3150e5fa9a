/*
 * Value-equal row of key, label, subtitle and minutes, visible only here.
 */
package app.beldevex.settings

private data class QRow(val key: String, val label: String, val sub: String, val minutes: Long)
