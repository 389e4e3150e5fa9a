package app.beldevex.data

// 一条快捷方式。手捏的 source 是 "manual"。
data class Script(
    val label: String,
    val group: String = "其他",
    val icon: String = "",
    val why: String = "",
    val steps: List<ScriptStep> = emptyList(),
    val source: String = "manual",
)
