/*
 * Keeps a spaced-repetition schedule for each word, with one mutable map per book that is cached
 * in memory and stored as a tab-separated file. All access goes through of(), which loads the file
 * once and then keeps returning the same map, so advanceAll and clear directly change what dueKeys
 * and stats report.
 */
package app.beldevex.data

import android.content.Context
import java.io.File

/**
 * 记忆曲线：每词一份调度记录，{filesDir}/words/<bookId>.prog 存着。
 *
 * 间隔固定（5 分钟 → … → 30 天）。
 *
 * 格式脏了不抛——一行坏哪舍哪；整个文件读不了就当这本词没有进度。
 */
class WordProgress(private val ctx: Context) {

    private val cache = HashMap<String, MutableMap<String, WordState>>()

    fun of(bookId: String): MutableMap<String, WordState> =
        cache.getOrPut(bookId) { load(bookId) }

    /** 每个词进一步；步进穷尽后顶一个永远不到点的 mastered 哨兵 */
    fun advanceAll(bookId: String, keys: List<String>, now: Long) {
        val st = of(bookId)
        for (k in keys) {
            // An unseen word starts at -1, so its first advance gives step 0, due at now plus 5
            // minutes. From step 8 the next step is 9, which equals STEPS.size, so the word is
            // stored as mastered.
            val step = (st[k]?.step ?: -1) + 1
            st[k] = if (step >= STEPS.size) WordState(step, Long.MAX_VALUE)
            else WordState(step, now + STEPS[step])
        }
        save(bookId)
    }

    /** 到点复习的 keys——最欠的在前 */
    fun dueKeys(bookId: String, now: Long): List<String> =
        of(bookId).entries.filter { !it.value.mastered && it.value.dueAt <= now }
            .sortedBy { it.value.dueAt }.map { it.key }

    fun stats(bookId: String, now: Long): WordStats {
        val st = of(bookId)
        var due = 0
        var mastered = 0
        var next = 0L
        for (s in st.values) {
            if (s.mastered) {
                mastered++
                continue
            }
            // Overdue words still count toward next, which holds the earliest dueAt among
            // unmastered words. It stays 0 when the map is empty or every word is mastered.
            if (s.dueAt <= now) due++
            if (next == 0L || s.dueAt < next) next = s.dueAt
        }
        return WordStats(st.size, due, mastered, next)
    }

    fun clear(bookId: String) {
        // This replaces the cached map instead of removing the key, so a later of() never reloads
        // the file, even if the delete fails.
        cache[bookId] = HashMap()
        runCatching { file(bookId).delete() }
    }

    // ---- 内部 ----

    private fun file(bookId: String): File {
        val dir = File(ctx.filesDir, "words").apply { if (!exists()) mkdirs() }
        return File(dir, "$bookId.prog")
    }

    private fun load(bookId: String): MutableMap<String, WordState> {
        val f = file(bookId)
        if (!f.exists()) return HashMap()
        return runCatching {
            HashMap<String, WordState>().also { m ->
                f.bufferedReader().useLines { lines ->
                    lines.forEach { line ->
                        // key\tstep\tdueAt
                        val p = line.split('\t')
                        if (p.size >= 3) {
                            // A line whose step is not a number is dropped. A bad dueAt becomes
                            // Long.MAX_VALUE instead, so the word is kept but never comes due.
                            val step = p[1].toIntOrNull() ?: return@forEach
                            val due = p[2].toLongOrNull() ?: Long.MAX_VALUE
                            if (p[0].isNotEmpty()) m[p[0]] = WordState(step, due)
                        }
                    }
                }
            }
        }.getOrElse { HashMap() }
    }

    /** 整本重写，写失败就算了 */
    private fun save(bookId: String) {
        val m = of(bookId)
        runCatching {
            val f = file(bookId)
            f.bufferedWriter().use { out ->
                m.forEach { (k, s) -> out.write("$k\t${s.step}\t${s.dueAt}\n") }
            }
        }
    }

    companion object {
        /** 间隔：5 分钟 → … → 30 天 */
        val STEPS = longArrayOf(
            5 * 60_000L, 30 * 60_000L, 12 * 3_600_000L, 86_400_000L, 2 * 86_400_000L,
            4 * 86_400_000L, 7 * 86_400_000L, 15 * 86_400_000L, 30 * 86_400_000L,
        )
        const val SCHEDULE_TEXT = "5 分钟 · 30 分钟 · 12 小时 · 1 天 · 2 天 · 4 天 · 7 天 · 15 天 · 30 天"
    }
}
