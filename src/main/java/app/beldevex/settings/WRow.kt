/*
 * Same shape as QRow: key, label, subtitle, minutes; file-private.
 */
package app.beldevex.settings

private data class WRow(val key: String, val label: String, val sub: String, val minutes: Long)
