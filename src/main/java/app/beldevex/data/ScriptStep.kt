package app.beldevex.data

/** 剧本中的一个步骤；未用到的字段保持默认值，编码时省略。 */
data class ScriptStep(
    val id: String,
    val text: String = "",
    val seconds: Int = 0,
    val rounds: Int = 0,
    val target: Int = 0,
    val unit: String = "",
    val minChars: Int = 0,
    val judge: Boolean = false,
    val speak: Boolean = false,
    val src: String = "ai",
    val count: Int = 0,
    val pass: Int = 0,
    val items: List<String> = emptyList(),
    val deep: Boolean = false,
)
