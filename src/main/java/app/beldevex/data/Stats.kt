package app.beldevex.data

import app.beldevex.poem.Poems
import app.beldevex.poem.normAction

/** 某首诗累计念过几次。 */
fun Store.poemTimes(title: String): Int =
    altLogs().count { normAction(it.action) == "学古诗" && it.note.trim() == title.trim() }

/**
 * Counts every read, including repeats and empty notes.
 */
fun Store.poemReadCount(): Int = altLogs().count { normAction(it.action) == "学古诗" }

/** 学过的诗首数(去重,只算诗库里有的). */
fun Store.poemLearnedCount(): Int =
    altLogs().filter { normAction(it.action) == "学古诗" }.map { it.note.trim() }
        .filter { it.isNotEmpty() && Poems.indexOf(it) >= 0 }.distinct().size

/** 某首的学习记录(按时间新到旧). */
fun Store.poemLogs(title: String): List<AltLog> =
    altLogs().filter { normAction(it.action) == "学古诗" && it.note.trim() == title.trim() }
        .sortedByDescending { it.at }

/** 今日坚守 = 今天有几个放弃事件. */
fun Store.blocksToday(): Int {
    val s = dayStartOf(0)
    // Only the lower bound is checked, so events stamped after now also count.
    return abandons().count { it.occurredAt >= s }
}

/** 坚守连日 = 从今天往回,连续有放弃事件的天数. */
fun Store.blockStreak(maxDays: Int = 60): Int {
    val acts = abandons().map { it.occurredAt }
    if (acts.isEmpty()) return 0
    for (i in 0 until maxDays) {
        // Stops at the first day without an abandon, so none today gives 0 even if yesterday had
        // some.
        val s = dayStartOf(i); val e = s + 86_400_000L
        if (acts.all { it !in s until e }) return i   // 这一天没有任何放弃事件,连日中断
    }
    return maxDays
}
