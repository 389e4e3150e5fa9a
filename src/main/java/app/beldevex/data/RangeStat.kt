/*
 * Holds totals for one period, and each derived value is computed on every read from the stored
 * fields.
 */
package app.beldevex.data

/** 一段时间内的统计：停留时长、自报时长，以及各种结果的次数。 */
data class RangeStat(
    val stayMs: Long = 0,
    val pass: Int = 0,
    /** 自报的时长（分钟） */
    val declaredMinutes: Int = 0,
    val surrender: Int = 0,
    val rescue: Int = 0,
    val alt: Int = 0,
    val direct: Int = 0,
    val bypass: Int = 0,
    val reject: Int = 0,
    val drift: Int = 0,
) {
    /**
     * Truncates to whole minutes, so 119999 ms gives 1.
     */
    val minutes get() = stayMs / 60_000

    /** 自报/实测，限在 0..1；实测几乎为零时算 1 */
    val accuracy: Float
        get() {
            val a = stayMs / 60_000f
            // A measured stay under 0.6 seconds counts as fully accurate, which avoids dividing by
            // near zero.
            if (a <= 0.01f) return 1f
            // For example, declaring 30 minutes against a measured 60 gives 0.5.
            return (declaredMinutes / a).coerceIn(0f, 1f)
        }

    /**
     * Uses integer division, so 5 minutes over 2 passes gives 2.
     */
    val avgStayMinutes get() = if (pass <= 0) 0L else minutes / pass

    /** 求助占比：求助 /（纯投降 + 求助 + 直接） */
    val rescueRate: Float
        get() {
            val tried = surrender + rescue + direct
            return if (tried == 0) 0f else rescue.toFloat() / tried
        }
}
