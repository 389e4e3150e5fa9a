package app.beldevex.data

/** 某个 app 的累计 */
data class AppStat(val pkg: String, val stayMs: Long, val pass: Int)
