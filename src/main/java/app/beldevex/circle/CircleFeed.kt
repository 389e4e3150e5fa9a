/*
 * Builds a newest-first feed of moment cards from local Store data: one card per day that has
 * records (plus today), one per normalized alternative action, and up to four app cards ranked by
 * stay over the last seven days. build makes three passes over day stats, alt logs and pass
 * records, adds every card to one list, then sorts that list by at, descending. The private
 * helpers write the Chinese body text and the per-day breakdowns. Each day window is a dayStartOf
 * value plus 86,400,000 ms.
 */
package app.beldevex.circle

import app.beldevex.data.AppStat
import app.beldevex.data.DayStat
import app.beldevex.data.StatsCalc
import app.beldevex.data.Store
import app.beldevex.poem.normAction
import app.beldevex.targetLabel
import app.beldevex.ui.fmtDayLabel
import app.beldevex.ui.fmtDuration

/**
 * 朋友圈时间流构建器。
 *
 * 把 [Store] 的本地数据（拦截记录 + 替代动作记录）转成一条条流动卡。
 * "按天聚合"：一天有记录只造一张 [DayMoment]，并带上它之前连续的空白天数。
 */
object CircleFeed {

    /**
     * 最近 [dayCount] 天的本地时间流。
     *
     * - [DayMoment]：有动静的天和今天各一张。
     * - [ActionMoment]：备注动作聚合（同 normAction 归一化）。
     * - [AppMoment]：App 聚合（近七天停留最多的前 4 个）。
     */
    fun build(store: Store, dayCount: Int = 7): List<Moment> {
        val out = ArrayList<Moment>()

        // ① DayMoment 按天聚合。
        val dayStats = StatsCalc.days(store, dayCount)
        val todayStart = store.dayStartOf(0)
        for ((idx, d) in dayStats.withIndex()) {
            val isToday = d.dayStart == todayStart
            // Any nonzero counter makes the day a record day. The quiet-day scan below checks only
            // pass and stayMs, so an earlier day that has only alt records still counts as quiet.
            val hasRecords = d.stayMs > 0L || d.pass > 0 || d.alt > 0 ||
                d.surrender > 0 || d.rescue > 0 || d.direct > 0
            // 今天即使无记录也显示；过去天无记录则不出卡
            if (!hasRecords && !isToday) continue
            // 往前数紧挨着的、既没拦截也没停留的天数
            var pendingEmptyDays = 0
            var j = idx - 1
            // This walks back through the dayStats entries just before idx. For example, if idx is
            // 3, entries 2 and 1 have no pass and no stay, and entry 0 has a pass, then
            // quietBefore is 2.
            while (j >= 0 && dayStats[j].pass == 0 && dayStats[j].stayMs <= 0L) {
                pendingEmptyDays++
                j--
            }
            // This keeps only the text before the first space of the formatted day label.
            val sub = if (isToday) "今天" else fmtDayLabel(d.dayStart).substringBefore(" ")
            out += DayMoment(
                dayStart = d.dayStart,
                dayName = sub,
                stat = d,
                apps = appsOfDay(store, d.dayStart),
                acts = actsOfDay(store, d.dayStart),
                isToday = isToday,
                quietBefore = pendingEmptyDays,
                name = "废了么",
                body = dayBody(sub, d),
            )
        }

        // ② ActionMoment（备注动作聚合）。
        val action7Start = store.dayStartOf(6)
        // action7Start covers today and the six days before it. action14Start begins thirteen days
        // back, so the prev7 window runs from thirteen to seven days ago.
        val action14Start = store.dayStartOf(13)
        val allAlts = store.altLogs()
        val byNorm = allAlts.groupBy { normAction(it.action) }

        for ((norm, logs) in byNorm) {
            // groupBy never produces an empty group, so the continue only satisfies the nullable
            // result of maxByOrNull.
            val latest = logs.maxByOrNull { it.at } ?: continue
            val cntToday = logs.count { it.at >= todayStart }
            val cnt7 = logs.count { it.at >= action7Start }
            val cnt7prev = logs.count { it.at >= action14Start && it.at < action7Start }
            val cntTotal = logs.size
            val noteText = latest.note.trim()
            val streak = streakOf(logs.map { it.at }, todayStart)
            // This gives 14 flags with the oldest day first. Index 0 is thirteen days ago and the
            // last index is today.
            val events14d = (13 downTo 0).map { di ->
                val s = store.dayStartOf(di); logs.any { it.at >= s && it.at < s + 86_400_000L }
            }
            out += ActionMoment(
                action = norm,
                total = logs.size,
                todayCount = cntToday,
                lastAt = latest.at,
                lastNote = noteText,
                last7 = cnt7,
                prev7 = cnt7prev,
                streakDays = streak,
                recent = events14d,
                name = norm,
                body = actionBody(cntToday, cntTotal, cnt7, cnt7prev),
            )
        }

        // ③ AppMoment（App 聚合，近七天停留最多的前 4 个）。
        val allRecords = (store.history() + store.activePasses()).groupBy { it.packageName }
        val appMoments = ArrayList<AppMoment>()
        for ((pkg, records) in allRecords) {
            val recent = records.filter { it.issuedAt >= action7Start }
            val prev7 = records.filter { it.issuedAt >= action14Start && it.issuedAt < action7Start }
            // Apps with no records in the last fourteen days get no card.
            if (recent.isEmpty() && prev7.isEmpty()) continue
            val stay7 = recent.sumOf { it.stayMs }
            val stayPrev7 = prev7.sumOf { it.stayMs }
            // lastAt takes the newest issuedAt across all of the app's records, including ones
            // older than fourteen days.
            val at = records.maxOf { it.issuedAt }
            val cnt7 = recent.size
            val events14d = (13 downTo 0).map { di ->
                val s = store.dayStartOf(di); records.filter { it.issuedAt >= s && it.issuedAt < s + 86_400_000L }.sumOf { it.stayMs }
            }
            appMoments += AppMoment(
                pkg = pkg,
                lastAt = at,
                stayMs7 = stay7,
                stayMsPrev7 = stayPrev7,
                pass7 = cnt7,
                days14 = events14d,
                name = targetLabel(pkg),
                body = appBody(stay7, stayPrev7),
            )
        }
        // 取近七天停留最多的前 4 个
        val top4 = appMoments.sortedByDescending { it.stayMs7 }.take(4)
        for (m in top4) {
            out += m
        }

        // ④ 合并排序（最新在前）。
        return out.sortedByDescending { it.at }
    }

    private fun dayBody(dayName: String, d: DayStat): String = buildString {
        // The first sentence has three cases: no stay and no pass means never entered, under one
        // minute means entered but did not stay, and anything else prints the duration. Only the
        // nonzero counters are then joined with "，".
        if (d.stayMs <= 0L && d.pass <= 0) {
            append(if (dayName == "今天") "今天还没进去过。" else "$dayName 一次都没进去。")
        } else if (d.minutes < 1) {
            append("$dayName 进去了，但一分钟都没待住。")
        } else {
            append("$dayName 在里面待了 ${fmtDuration(d.minutes)}。")
        }
        val parts = ArrayList<String>()
        if (d.pass > 0) parts += "拦了 ${d.pass} 次"
        if (d.drift > 0) parts += "其中 ${d.drift} 次是回来接着刷"
        if (d.alt > 0) parts += "换成正经事 ${d.alt} 件"
        if (d.surrender > 0) parts += "让它帮着关 ${d.surrender} 次"
        if (d.bypass > 0) parts += "被切走 ${d.bypass} 次"
        if (parts.isNotEmpty()) append("${parts.joinToString("，")}。")
    }

    private fun actionBody(today: Int, total: Int, last7: Int, prev7: Int): String = buildString {
        if (today > 0) append("今天做了 $today 次，累计 $total 次。")
        else append("今天还没做，累计 $total 次。")
        // With last7 = 5 and prev7 = 3 this appends "近七天 5 次，比前七天多 2 次。". When prev7 is 0, only
        // the recent count is shown.
        if (prev7 == 0 && last7 == 0) { } // 近两周都没做过，不再补充
        else if (prev7 == 0) append("近七天 $last7 次。")
        else if (last7 > prev7) append("近七天 $last7 次，比前七天多 ${last7 - prev7} 次。")
        else if (last7 < prev7) append("近七天 $last7 次，比前七天少 ${prev7 - last7} 次。")
        else append("近七天 $last7 次，和前七天一样。")
    }

    private fun appBody(stay7: Long, stayPrev7: Long): String {
        // Integer division floors to whole minutes, so 59_999 ms gives 0 and a stay under a minute
        // reads as 0 分钟; only no stay at all reads as never entered.
        val cur = stay7 / 60_000L
        val prev = stayPrev7 / 60_000L
        return buildString {
            if (stay7 <= 0) {
                if (prev > 0) append("近七天一次都没进去过，前七天还是 ${fmtDuration(prev)}。")
                else append("近七天一次都没进去过。")
                return@buildString
            }
            // With cur = 90 and prev = 60, the comparison appends "比前七天多" with fmtDuration(30).
            append("近七天废了 ${fmtDuration(cur)}。")
            if (prev <= 0) append("前七天没碰过。")
            else if (cur > prev) append("比前七天多 ${fmtDuration(cur - prev)}。")
            else if (cur < prev) append("比前七天少 ${fmtDuration(prev - cur)}。")
            else append("和前七天一样。")
        }
    }

    private fun appsOfDay(store: Store, dayStart: Long): List<AppStat> {
        val dayEnd = dayStart + 86_400_000L
        // Records issued within [dayStart, dayStart + one day) are grouped per package into
        // AppStat entries, each with its summed stay and record count, largest stay first.
        return (store.history() + store.activePasses())
            .filter { it.issuedAt >= dayStart && it.issuedAt < dayEnd }
            .groupBy { it.packageName }
            .map { (pkg, list) -> AppStat(pkg, list.sumOf { it.stayMs }, list.size) }
            .sortedByDescending { it.stayMs }
    }

    private fun actsOfDay(store: Store, dayStart: Long): List<Pair<String, Int>> {
        val dayEnd = dayStart + 86_400_000L
        // Alt logs within the day are grouped by normalized action and counted, most frequent
        // action first.
        return store.altLogs()
            .filter { it.at >= dayStart && it.at < dayEnd }
            .groupBy { normAction(it.action) }
            .map { (norm, items) -> norm to items.size }
            .sortedByDescending { it.second }
    }

    /** 连续有记录的天数；今天还没有记录时从昨天开始数。 */
    private fun streakOf(times: List<Long>, todayStart: Long): Int {
        if (times.isEmpty()) return 0
        var day = todayStart
        var count = 0
        // If no timestamp falls on or after todayStart, counting starts from yesterday. For
        // example, logs yesterday and the day before but none today give a streak of 2.
        if (times.all { it < day }) day -= 86_400_000L
        // The loop stops at the first day with no timestamp in [day, day + one day), so the first
        // gap ends the streak.
        while (times.any { it >= day && it < day + 86_400_000L }) {
            count++; day -= 86_400_000L
        }
        return count
    }
}
