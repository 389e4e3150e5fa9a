package app.beldevex.data

/** 一段录音：文件路径和时长 */
data class Recording(
    val path: String,
    val ms: Int,
)
