/*
 * Plain record holding a package name, round number and timestamp.
 */
package app.beldevex.data

data class BypassRecord(val packageName: String, val round: Int, val at: Long)
