/*
 * One day's usage entry in the circle feed, identified by that day's midnight timestamp.
 */
package app.beldevex.circle

import app.beldevex.data.AppStat
import app.beldevex.data.DayStat

/** 一天的日常：这一天的使用数据（统计、上榜 APP、最近都在做什么）。 */
data class DayMoment(
    val dayStart: Long,                 // 该日 0 点（毫秒）
    val dayName: String,
    val stat: DayStat,
    val apps: List<AppStat>,
    val acts: List<Pair<String, Int>>,  // 最近做了什么：活动 → 次数
    val isToday: Boolean,
    val quietBefore: Int,
    override val name: String,
    override val body: String,
) : Moment {
    override val key get() = "day:$dayStart"
    /**
     * Adding 86,400,000 ms (one day) places the entry at the next midnight, so it sorts after
     * everything from that day.
     */
    override val at get() = dayStart + 86_400_000L   // 排在当天之末
}
