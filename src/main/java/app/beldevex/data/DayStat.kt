/*
 * Holds one day's usage counters and derives whole minutes and how close the declared minutes came
 * to the real use.
 */
package app.beldevex.data

/** 某天的用量：已用时长 / 点过几次穿过去 / 申报了几分钟 / 各类事件次数 */
data class DayStat(
    val dayStart: Long,
    val stayMs: Long = 0,
    val pass: Int = 0,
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
     * Integer division truncates, so 119,999 ms gives 1.
     */
    val minutes: Long get() = stayMs / 60000
    /** 申报的 ÷ 真实用的，封顶 1（多报也是 1）；几乎没有使用时算 1 */
    val accuracy: Float
        get() {
            val real = stayMs / 60_000f
            // Below 600 ms of use the ratio would be near zero over near zero, so it counts as
            // exact.
            if (real <= 0.01f) return 1f
            // For example, 15 declared against 30 real gives 0.5, while 40 declared is capped to
            // 1.
            return (declaredMinutes / real).coerceIn(0f, 1f)
        }
}
