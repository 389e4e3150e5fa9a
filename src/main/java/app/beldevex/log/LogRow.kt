/*
 * One log entry with at, LogKind, title, and sub defaulting empty.
 */
package app.beldevex.log

data class LogRow(val at: Long, val kind: LogKind, val title: String, val sub: String = "")
