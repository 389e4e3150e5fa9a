package app.beldevex.data

/** 自定义动作 */
data class CustomAction(
    val label: String,
    val group: String = "其他",
    val intro: String = "",
    val icon: String = "",
)
