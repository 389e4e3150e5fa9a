/*
 * Holds a fixed palette of twelve moods, four in each of three groups, each with a label, icon,
 * color and group name. byGroup pairs each group name with its moods in list order, and split
 * parses a saved note of the form mood｜text back into a mood and its text.
 */
package app.beldevex.alt

import androidx.compose.ui.graphics.Color

import app.beldevex.ui.WxIcon

/**
 * 心情选项：分 心里 / 念头 / 身上 三组。
 * 记进记录时格式「心情｜一句话」，由 [split] 拆回。
 */
object Moods {
    /** 分组名，面板上就是 心里 / 念头 / 身上 三组。 */
    val groups = listOf("心里", "念头", "身上")

    /**
     * Order here is the order byGroup gives within a group, and a group string not found in groups
     * never appears in byGroup.
     */
    val all = listOf(
        // 心里
        Mood("烦",   WxIcon.WAVE,    Color(0xFFE2701F), "心里"),
        Mood("累",   WxIcon.WALL,    Color(0xFF3A7BD5), "心里"),
        Mood("空",   WxIcon.FOCUS,   Color(0xFF6B7A8F), "心里"),
        Mood("焦虑", WxIcon.CHART,   Color(0xFFD6423A), "心里"),
        // 念头
        Mood("无聊",   WxIcon.EYE,     Color(0xFFB08419), "念头"),
        Mood("想逃",   WxIcon.COMPASS, Color(0xFF2E9B63), "念头"),
        Mood("不甘",   WxIcon.FLAME,   Color(0xFFC2477A), "念头"),
        Mood("想说话", WxIcon.CHAT,    Color(0xFF2A9D9A), "念头"),
        // 身上
        Mood("困",     WxIcon.MOON,    Color(0xFF4A5FA5), "身上"),
        Mood("饿",     WxIcon.BOWL,    Color(0xFF9A6B45), "身上"),
        Mood("坐不住", WxIcon.WALK,    Color(0xFF6E8B3D), "身上"),
        Mood("想躺",   WxIcon.STRETCH, Color(0xFF7B5EA7), "身上"),
    )

    const val ACTION = "记录此刻心情"

    /** 按组返回选项列表。 */
    fun byGroup(): List<Pair<String, List<Mood>>> = groups.map { g -> g to all.filter { it.group == g } }

    /** 把 note 拆成（mood, 文字）：「｜」前是心情，后面是文字；前面不是已知心情则整句都算文字。 */
    fun split(note: String): Pair<Mood?, String> {
        val s = note.trim()
        if (s.isEmpty()) return null to ""
        // Without ｜ the head is the whole note, so "累" gives (累, "") through the empty default
        // below, while "今天｜下雨" matches no label and stays whole as text.
        val head = s.substringBefore('｜')
        val mood = all.find { it.label == head }
        return if (mood != null) mood to s.substringAfter('｜', "").trim()
               else null to s
    }
}
