package app.beldevex.data

/** 一次 app 外动作的记录 */
data class AltLog(
    val action: String,   // 选了哪个动作
    val note: String,
    val at: Long,
    val voice: String = "",
    val durMs: Int = 0,
)
