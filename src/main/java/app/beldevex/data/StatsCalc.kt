/*
 * Builds statistics for the last N days from a Store's history, active passes, alternative logs,
 * abandons, bypasses and rejects. days puts each event into a per-day bucket by its timestamp, and
 * range sums those buckets. byApp, topHours and cleanStreak read the store directly, using the
 * same dayStartOf boundaries. Records whose purpose is Store.QUOTA_PURPOSE add stay time but no
 * pass, declared minutes or drift.
 */
package app.beldevex.data

import java.util.Calendar

/** 最近 N 天统计. */
object StatsCalc {

    fun days(store: Store, n: Int): List<DayStat> {
        // Buckets are ordered oldest first because offsets run from n-1 down to 0. With n=3, the
        // offsets are 2, 1 and 0.
        val starts = (n - 1 downTo 0).map { store.dayStartOf(it) }
        val out = starts.map { DayStat(it) }.toMutableList()

        fun daysIdx(t: Long): Int {
            // Scans from the newest start and returns the first start that is not after t.
            // Anything earlier than starts[0] gives -1 and is dropped. Later timestamps fall into
            // the last bucket, since no upper bound is checked.
            for (i in starts.indices.reversed()) if (t >= starts[i]) return i
            return -1
        }

        // 停留(history + 当前在用 activePasses)
        fun addStay(t: Long, stay: Long, free: Boolean, declared: Int, round: Int) {
            val i = daysIdx(t)
            // Drift counts only non-free stays whose round is above 1. Round 2 adds one drift,
            // while round 1 adds none.
            if (i >= 0) out[i] = out[i].copy(
                stayMs = out[i].stayMs + stay,
                pass = out[i].pass + if (free) 0 else 1,
                declaredMinutes = out[i].declaredMinutes + if (free) 0 else declared,
                drift = out[i].drift + if (free || round <= 1) 0 else 1,
            )
        }

        for (h in store.history()) addStay(
            h.issuedAt,
            h.stayMs, h.purposeText == Store.QUOTA_PURPOSE, h.declaredMinutes, h.round
        )
        // Active passes are included so that stays still in progress count toward their issue day.
        for (a in store.activePasses()) addStay(
            a.issuedAt,
            a.stayMs, a.purposeText == Store.QUOTA_PURPOSE, a.declaredMinutes, a.round
        )

        // 备选行为
        for (l in store.altLogs()) {
            val i = daysIdx(l.at) ; if (i >= 0) out[i] = out[i].copy(alt = out[i].alt + 1)
        }

        // 放弃:投降 / 救济 / 直接放弃
        for (a in store.abandons()) {
            val i = daysIdx(a.occurredAt) ; if (i < 0) continue
            // Kinds other than these three strings still find a bucket but add nothing.
            val kind = a.kind
            out[i] = out[i].copy(
                surrender = out[i].surrender + if (kind == "SURRENDER") 1 else 0,
                rescue = out[i].rescue + if (kind == "ALTERNATIVE") 1 else 0,
                direct = out[i].direct + if (kind == "ABANDON") 1 else 0,
            )
        }

        // bypass + reject
        for (b in store.bypasses()) {
            val i = daysIdx(b.at) ; if (i >= 0) out[i] = out[i].copy(bypass = out[i].bypass + 1)
        }
        for (r in store.rejects()) {
            val i = daysIdx(r.occurredAt) ; if (i >= 0) out[i] = out[i].copy(reject = out[i].reject + 1)
        }
        return out.toList()
    }

    fun range(store: Store, days: Int): RangeStat {
        // Sums the day buckets, so the same window and drop rules apply.
        val d = days(store, days)
        return RangeStat(
            stayMs = d.sumOf { it.stayMs },
            pass = d.sumOf { it.pass },
            declaredMinutes = d.sumOf { it.declaredMinutes },
            surrender = d.sumOf { it.surrender },
            rescue = d.sumOf { it.rescue },
            alt = d.sumOf { it.alt },
            direct = d.sumOf { it.direct },
            bypass = d.sumOf { it.bypass },
            reject = d.sumOf { it.reject },
            drift = d.sumOf { it.drift },
        )
    }

    /** 最近 days 天分应用停留分布,按停留时长降序(history 含当前在用) */
    fun byApp(store: Store, days: Int): List<AppStat> {
        val from = store.dayStartOf(days - 1)
        // Only a lower bound is applied. The count in each AppStat is the number of records for
        // that package.
        val recs = store.history().filter { it.issuedAt >= from } +
            store.activePasses().filter { it.issuedAt >= from }
        return recs.groupBy { it.packageName }
            .map { (pkg, list) -> AppStat(pkg, list.sumOf { it.stayMs }, list.size) }
            .sortedByDescending { it.stayMs }
    }

    /**
     * 按本地小时统计 history 签发和放弃事件,
     * 按次数降序返回 (小时, 次数),最多 [top] 个.
     */
    fun topHours(store: Store, days: Int, top: Int = 3): List<Pair<Int, Int>> {
        val from = store.dayStartOf(days - 1)
        // Unlike days, this leaves out active passes.
        val ts = store.history().filter { it.issuedAt >= from }.map { it.issuedAt } +
                 store.abandons().filter { it.occurredAt >= from }.map { it.occurredAt }
        val cal = Calendar.getInstance()
        val counts = IntArray(24)
        for (t in ts) {
            cal.timeInMillis = t
            // Calendar.getInstance uses the default time zone, giving hours 0 to 23.
            counts[cal.get(Calendar.HOUR_OF_DAY)]++
        }
        return counts.withIndex()
            .filter { it.value > 0 }
            .sortedByDescending { it.value }
            .take(top)
            .map { it.index to it.value }
    }

    /** 干净 streak:从今天往回,连续没有签发记录的天数. */
    fun cleanStreak(store: Store, maxDays: Int = 60): Int {
        val acts = store.history().map { it.issuedAt } + store.activePasses().map { it.issuedAt }
        // With no records at all, the result is 0 rather than maxDays.
        if (acts.isEmpty()) return 0
        for (i in 0 until maxDays) {
            val s = store.dayStartOf(i); val e = s + 86_400_000L
            // Returns the first offset with an issuance in a fixed 24-hour window. An issuance
            // yesterday but none today gives 1.
            if (acts.any { it in s until e }) return i
        }
        // If no day within the window has an issuance, the result is capped at maxDays.
        return maxDays
    }

}
