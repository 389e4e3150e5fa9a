/*
 * Formats durations, clock times, day labels and relative times into Chinese UI strings, using the
 * default Calendar time zone. dayStartOfMillis cuts a timestamp back to local midnight.
 * fmtChatTime and fmtAgo compare that midnight with today's. For older days they take
 * fmtDayLabel's date and drop the weekday after the space.
 */
package app.beldevex.ui

import java.util.Calendar

fun fmtDuration(minutes: Long): String {
    // Zero and negative inputs return early as 0 分钟.
    if (minutes <= 0) return "0 分钟"
    val h = minutes / 60
    val m = minutes % 60
    return when {
        // For example, 125 gives h=2, m=5 and "2h5m"; 120 gives "2h"; 45 gives "45 分钟".
        h > 0 && m > 0 -> "${h}h${m}m"
        h > 0 -> "${h}h"
        else -> "$m 分钟"
    }
}

/** 时间戳 → 时:分 */
fun fmtTime(at: Long): String {
    val c = Calendar.getInstance().apply { timeInMillis = at }
    val h = c.get(Calendar.HOUR_OF_DAY).toString().padStart(2, '0')
    val m = c.get(Calendar.MINUTE).toString().padStart(2, '0')
    return "$h:$m"
}

/** 把时间戳归到当天 00:00。 */
fun dayStartOfMillis(at: Long): Long = Calendar.getInstance().apply {
    timeInMillis = at
    set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
}.timeInMillis

/** 日期标签：今天→"今天"；昨天→"昨天"；更早→"M月d日 周X"。*/
fun fmtDayLabel(dayStart: Long): String {
    val midnight = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
    val today = midnight.timeInMillis
    if (dayStart >= today) return "今天"
    // A dayStart at or after today's midnight minus 86,400,000 ms counts as yesterday; anything
    // earlier falls through to a dated label.
    if (dayStart >= today - 86_400_000L) return "昨天"
    val c = Calendar.getInstance().apply { timeInMillis = dayStart }
    val dow = when (c.get(Calendar.DAY_OF_WEEK)) {
        Calendar.MONDAY -> "周一"; Calendar.TUESDAY -> "周二"; Calendar.WEDNESDAY -> "周三"
        Calendar.THURSDAY -> "周四"; Calendar.FRIDAY -> "周五"; Calendar.SATURDAY -> "周六"
        else -> "周日"
    }
    val md = "${c.get(Calendar.MONTH) + 1}月${c.get(Calendar.DAY_OF_MONTH)}日"
    return "$md $dow"
}

/** 消息列表时间：当天→时:分；昨天→"昨天"；更早→"M月d日"。*/
fun fmtChatTime(at: Long): String {
    val day = dayStartOfMillis(at)
    val today = dayStartOfMillis(System.currentTimeMillis())
    if (day >= today) return fmtTime(at)
    if (day >= today - 86_400_000L) return "昨天"
    return fmtDayLabel(day).substringBefore(" ") // 只要日期，不带"周X"
}

/** 相对时间：今天→"X分钟前/刚刚"；昨天→"昨天 时:分"；更早→按日期。*/
fun fmtAgo(at: Long): String {
    val now = System.currentTimeMillis()
    val day = dayStartOfMillis(at)
    val today = dayStartOfMillis(now)
    return when {
        day >= today -> {
            // Clamped at zero so a slightly future timestamp shows 刚刚; for example, 150 minutes
            // ago gives m=150 and "2 小时前".
            val m = ((now - at) / 60_000).coerceAtLeast(0)
            when {
                m < 1 -> "刚刚"
                m < 60 -> "$m 分钟前"
                else -> "${m / 60} 小时前"
            }
        }
        day >= today - 86_400_000L -> "昨天 ${fmtTime(at)}"
        else -> fmtDayLabel(day).substringBefore(" ")
    }
}

/** 毫秒 → m:ss（如 65000 → "1:05"）。*/
fun fmtVoice(ms: Int): String {
    // Integer division drops the partial second: 65999 ms gives s=65 and "1:05"; negative input
    // clamps to "0:00".
    val s = (ms / 1000).toLong().coerceAtLeast(0)
    return "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
}
