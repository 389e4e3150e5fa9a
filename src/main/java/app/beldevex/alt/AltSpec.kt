package app.beldevex.alt

import app.beldevex.ui.WxIcon

/**
 * 一个 alt 笔记本条目；各字段按 [kind] 取需要的。
 */
data class AltSpec(
    val label: String,
    val kind: AltKind,
    val group: String = "其他",
    val intro: String = "",
    val hints: List<String> = emptyList(),
    val duration: Int = 0,
    val reps: Int = 0,
    val placeholder: String = "",
    val primaryLabel: String = "做完了",
    val noteLabel: String = "",
    val icon: WxIcon = WxIcon.GRID,
)
