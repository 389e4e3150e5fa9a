/*
 * Carries one day's counters, all defaulting to zero, and computes two ratios from them afresh on
 * every read.
 */
package app.beldevex.data

data class TodayStats(
    val passCount: Int = 0,
    val abandonCount: Int = 0,
    val rejectCount: Int = 0,
    val declaredMinutesSum: Int = 0,
    val foregroundMs: Long = 0L,
    val driftCount: Int = 0,
) {
    /** 自报准度 = 总自报分钟 / 总在场分钟，clamp [0,1]。在场不超过 0.01 分钟时返 1 */
    val accuracy: Float get() {
        val actualMin = foregroundMs / 60_000f
        if (actualMin <= 0.01f) return 1f
        // For example, 30 declared minutes over 3,600,000 ms (60 minutes) gives 0.5, while 90
        // declared minutes would clamp to 1.
        return (declaredMinutesSum / actualMin).coerceIn(0f, 1f)
    }

    /** 救援率 = abandonCount / (passCount + abandonCount)，无样本时返 0 */
    val rescueRate: Float get() {
        val total = passCount + abandonCount
        if (total == 0) return 0f
        return abandonCount.toFloat() / total.toFloat()
    }
}
