package app.beldevex.ui

/** 备选列表项 —— 文字 + 是否「推荐」标签 */
data class AltItem(val label: String, val recommended: Boolean = false)
