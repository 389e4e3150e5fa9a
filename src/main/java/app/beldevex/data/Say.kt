package app.beldevex.data

// 一句话。人说的、AI 回的，全是它。
data class Say(
    val chatKey: String,
    val text: String,
    val at: Long,
    val voice: String = "",
    val durMs: Int = 0,
    val ai: Boolean = false,
    val quote: String = "",
    val quoteMine: Boolean = false,
    val tool: String = "",
    val toolTarget: String = "",
    val toolPick: String = "",
    // 一轮里的每一步工具。
    val steps: List<String> = emptyList(),
    // 想法块。
    val think: String = "",
    // 这轮 token 估值。
    val tokens: Long = 0,
)
