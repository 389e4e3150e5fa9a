/*
 * Formats a moment as a Chinese date-time string in the device's default time zone and wraps it in
 * an instruction block for the model; block passes its millis to stamp, so a caller can fix the
 * time for both.
 */
package app.beldevex.data

/**
 * 本机现在是哪一刻。
 */
object Now {

    /**
     * 人读的当前时间：阳历 + 星期 + 时分，按本机时区。
     */
    fun stamp(now: Long = System.currentTimeMillis()): String {
        val c = java.util.Calendar.getInstance().apply { timeInMillis = now }
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 indexes the
        // seven-character string; Wednesday gives 4 - 1 = 3, and coerceIn keeps the index inside
        // 0..6.
        val weekday = "日一二三四五六"[(c.get(java.util.Calendar.DAY_OF_WEEK) - 1).coerceIn(0, 6)]
        // MONTH is zero-based, hence the +1; hour and minute are zero-padded, so 9:05 prints as
        // 09:05.
        return "${c.get(java.util.Calendar.YEAR)}年${c.get(java.util.Calendar.MONTH) + 1}月" +
            "${c.get(java.util.Calendar.DAY_OF_MONTH)}日 周$weekday " +
            "${c.get(java.util.Calendar.HOUR_OF_DAY).toString().padStart(2, '0')}:" +
            c.get(java.util.Calendar.MINUTE).toString().padStart(2, '0')
    }

    /**
     * 注入给模型的一段时间说明：告诉它现在的时间，并要求涉及「现在」的事先查再说。
     */
    fun block(now: Long = System.currentTimeMillis()): String = buildString {
        append("现在是 ").append(stamp(now)).append("（北京时间）。\n")
        append("这就是当下的时间，你回答里所有关于「今天」「今年」「最新」的判断都以它为准。\n")
        append("- 别说「我的知识截止到……」这类话，那只会让他觉得你在推脱。\n")
        append("- 别说「我无法获取实时信息」：你手上有联网工具，需要就去查，别声明自己查不了。\n")
        append("- 「昨天」「上周」「今年」都拿上面这个日期去算，别凭感觉。\n")
        append("- 他问的事如果和「现在」有关（新闻、价格、赛程、天气、某个东西还在不在），你手上的旧知识一律不算数，先查再说。")
    }
}
