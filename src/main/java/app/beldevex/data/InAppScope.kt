package app.beldevex.data

/** 一个可单独启停的页面 scope */
data class InAppScope(
    val pkg: String,       // 宿主包名
    val id: String,        // scope 标识（键的 # 后段）
    val label: String,     // 展示名
    val prefixes: List<String>, // 宿主内的页面 class 前缀（`.` 结尾 = 包前缀）
    val note: String = "", // 说明文字
)
