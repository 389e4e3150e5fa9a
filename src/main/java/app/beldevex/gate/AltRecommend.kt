/*
 * Picks one alternative action for the page shown after an app is blocked by asking a remote chat
 * model to choose a numbered candidate, and keeps a small in-memory cache around that call. pool
 * builds the candidate labels, and pick ranks them locally by how often each was done. byAi
 * resolves the pool to specs, builds the prompt with brief, streams the reply, maps it back
 * through parse, then records either a hit or a miss. A caller builds a key with cacheKey and can
 * use cached and skip to avoid asking again before calling byAi. The five volatile fields are
 * shared across all calls.
 */
package app.beldevex.gate

import app.beldevex.targetLabel
import app.beldevex.alt.AltActions
import app.beldevex.alt.AltSpec
import app.beldevex.data.Ai
import app.beldevex.data.StatsCalc
import app.beldevex.data.Store
import app.beldevex.data.blocksToday
import app.beldevex.log.Chats
import app.beldevex.poem.normAction
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 替代页上的「现在让我做这个」。
 *
 * 模型在这件事里只做一道选择题：从候选里挑一个编号、配一句话。动作本身不由模型生成，
 * 回来的编号对不上候选就当没有结果。
 *
 * 候选池预先丢掉 `Store.demoted` 的动作。
 *
 * 任何一步失败（未配置、断网、解析不出）都返回 null，这一行就不出现，不做本地兜底。
 */
object AltRecommend {

    /** 缓存键按 2 小时分桶。 */
    private const val BUCKET_MS = 2 * 3_600_000L

    /** 成功结果的缓存时长。 */
    private const val TTL_MS = 1_200_000L

    /** 失败后同一个键在这段时间内不再重试。 */
    private const val MISS_MS = 300_000L

    /** 最近一次成功与失败，各按键记下。 */
    @Volatile private var hitKey: String = ""
    /**
     * hitKey, hit and hitAt form one entry: byAi sets all three inside synchronized(this), and
     * cached reads them under the same lock, so a key is never paired with another key's result.
     */
    @Volatile private var hit: Suggest? = null
    @Volatile private var hitAt: Long = 0
    @Volatile private var missKey: String = ""
    @Volatile private var missAt: Long = 0

    /**
     * label is always a label taken from the candidate list; why is the model's sentence, trimmed
     * of quotes and a full stop and cut to 40 characters by parse.
     */
    data class Suggest(val label: String, val why: String)

    /**
     * 候选池，按顺序。从 AltActions.ordered 起步，用户自己加的动作接在后面；同 label 的让内置赢。
     * 过滤只有一条：`demoted`。
     */
    fun pool(store: Store): List<String> {
        val builtin = AltActions.ordered
        /**
         * A custom label that is already built in is dropped here, so it keeps its built-in
         * position.
         */
        val custom = store.customActions().map { it.label }.filter { it !in builtin }
        return (builtin + custom).filter { !store.demoted(it) }
    }

    /**
     * 按本机过往各动作被做的次数从多到少排，取前 [lanes] 个；次数相同时保持 [pool] 的原序。
     */
    fun pick(store: Store, lanes: Int): List<String> {
        if (lanes <= 0) return emptyList()
        // Counts are keyed by normAction of each logged action; a pool label with no logs counts
        // as 0 and sinks below every action that has been done.
        val done = store.altLogs().groupingBy { normAction(it.action) }.eachCount()
        return pool(store).sortedByDescending { done[it] ?: 0 }.take(lanes)
    }

    /** 当天起点 + 2 小时桶 + 应用名。 */
    fun cacheKey(store: Store, appLabel: String, now: Long): String =
        "${store.dayStartOf(0)}:${now / BUCKET_MS}:$appLabel"

    /** 只读缓存，不触网；键不同或已过期就返回 null。 */
    fun cached(key: String, now: Long = System.currentTimeMillis()): Suggest? =
        synchronized(this) { if (key == hitKey && now - hitAt < TTL_MS) hit else null }

    /** 这一次还有该不该再去问（缓存命中或同键刚失败）。UI 用它决定「转圈」还是「根本不占这一行」。 */
    fun skip(key: String, now: Long = System.currentTimeMillis()): Boolean =
        (key == hitKey && now - hitAt < TTL_MS) || (key == missKey && now - missAt < MISS_MS)

    /**
     * 从候选里给出一条。任何失败（未配置、断网、回的内容映射不回候选）都返回 null：
     * 调用方把这当成「这行不出现」，不是「展示一个本地兜底」。
     */
    suspend fun byAi(
        store: Store,
        appLabel: String,
        key: String,
        exclude: List<String> = emptyList()
    ): Suggest? = withContext(Dispatchers.IO) {
        // Returns before the miss is recorded, so skip stays false for this key.
        if (!store.aiReady) return@withContext null
        val actions = store.customActions()
        // Labels that AltActions.resolve cannot turn into a spec are dropped, and so are excluded
        // ones; brief numbers this filtered list and parse indexes it, so the model's number maps
        // back to exactly these specs.
        val pool = pool(store).mapNotNull { AltActions.resolve(it, actions) }
            .filter { it.label !in exclude }
        if (pool.isEmpty()) return@withContext null

        // The same timestamp drives the prompt's clock, the hit or miss time, and the chat note.
        val at = System.currentTimeMillis()
        // Any exception from streaming or parsing becomes null here and is treated as a miss; a
        // cancellation (timeout, leaving the screen) is passed on and records nothing.
        val picked = runCatching {
            val buf = StringBuilder()
            Ai.stream(
                store.aiKey, "deepseek-chat", SYSTEM,
                listOf(Ai.Turn("user", brief(store, appLabel, pool, at))), tag = "alt"
            ).collect { buf.append(it) }
            // The whole stream is collected first because parse only reads the first non-blank
            // line of the full reply.
            parse(buf.toString(), pool)
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()?.takeIf { it.label !in exclude }

        if (picked == null) {
            // With MISS_MS at 300000, skip returns true for this key for the next five minutes.
            missKey = key; missAt = at
            return@withContext null
        }
        synchronized(this@AltRecommend) { hitKey = key; hitAt = at; hit = picked }
        Chats.noteAi(
            store, "替代动作推荐", picked.why, at,
            "$appLabel · 今天第 ${store.blocksToday()} 次", picked.label
        )
        picked
    }

    // ---------- internals ----------

    private const val SYSTEM = """你替他挑一件现在就能做完的小事。他刚想打开一个应用，被系统拦下来了，页面正等着给他推荐。
只从候选里挑一个，挑这个时间点最合适的：
- 早上别推睡前的、刚睡醒别推要动脑的；
- 深夜别推需要出门或者要准备东西的；
- 他今天已经做过两三遍的就别推了，换一件；
- 他这周做得最多的那件，除非现在特别合适，否则也换掉。
只回一行，格式是「编号|一句话」。
那句话不超过 18 个字，对着他说（用「你」），说清为什么是现在做这个，别复述动作说明。
不要引号，不要解释，不要第二行。"""

    internal fun brief(store: Store, appLabel: String, pool: List<AltSpec>, now: Long): String {
        val cal = java.util.Calendar.getInstance().apply { timeInMillis = now }
        val hh = cal.get(java.util.Calendar.HOUR_OF_DAY)
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 indexes the seven-character
        // string; Sunday gives 日.
        val wd = "日一二三四五六"[cal.get(java.util.Calendar.DAY_OF_WEEK) - 1]

        val totals = StatsCalc.range(store, 7)
        val topApps = StatsCalc.byApp(store, 7).take(3)
        val today = store.altLogsToday().groupingBy { normAction(it.action) }.eachCount()
            .entries.joinToString("、") { "${it.key} ${it.value} 次" }
        // dayStartOf(6) is used as the lower bound for the seven-day window, and only the four
        // highest counts are kept.
        val week = store.altLogs().filter { it.at >= store.dayStartOf(6) }
            .groupingBy { normAction(it.action) }.eachCount()
            .entries.sortedByDescending { it.value }.take(4)
            .joinToString("、") { "${it.key} ${it.value} 次" }
        val worn = store.scripts().map { it.label }.filter { store.demoted(it) }

        return buildString {
            append("现在：周$wd ${hh.pad()}:${cal.get(java.util.Calendar.MINUTE).pad()}").append('\n')
            append("他刚想打开「$appLabel」，被拦下来了。今天第 ${store.blocksToday()} 次。").append('\n')
            append("近 7 天：放进去 ${totals.pass} 次、实际待了 ${totals.minutes} 分钟；换掉 ${totals.rescue} 次，直接退出 ${totals.direct} 次，认输 ${totals.surrender} 次。").append('\n')
            if (topApps.isNotEmpty())
                append("近 7 天各应用：").append(topApps.joinToString("；") { "${targetLabel(it.pkg)} ${it.stayMs / 60000} 分钟" }).append('\n')
            if (today.isNotEmpty()) append("今天已经做过：").append(today).append('\n')
            if (week.isNotEmpty()) append("近 7 天做得最多的：").append(week).append('\n')
            if (worn.isNotEmpty()) append("这些摆上去过很多次、基本没人做，别再推：").append(worn.joinToString("、")).append('\n')
            append('\n').append("候选（只能从这里挑一个，回编号）：").append('\n')
            // Numbering starts at 1, and parse subtracts 1 to get back to the list index.
            pool.forEachIndexed { i, s ->
                append(i + 1).append(". ").append(s.label)
                // If the intro is blank, the first hint is used instead; if both are blank, the
                // entry is just its number and label.
                val body = s.intro.ifBlank { s.hints.firstOrNull().orEmpty() }
                if (body.isNotBlank()) append("：").append(body)
                append('\n')
            }
        }.trim()
    }

    internal fun parse(content: String, pool: List<AltSpec>): Suggest? {
        // 只认第一条非空行，其余一律当噪音丢掉。
        val line = content.lineSequence().firstOrNull { it.isNotBlank() }?.trim() ?: return null
        val sep = line.indexOfFirst { it == '|' || it == '｜' }
        val head = (if (sep >= 0) line.substring(0, sep) else line).trim().takeWhile { it.isDigit() }
        // A leading "0" gives index -1, and getOrNull rejects it, as it does any number past the
        // end of the pool.
        val index = head.toIntOrNull()?.minus(1) ?: return null
        val spec = pool.getOrNull(index) ?: return null

        // 半角竖线优先，没有再找全角的。
        val why = line.substringAfter('|', line.substringAfter('｜', "")).trim()
            .trim('"', '「', '」', '。', '“', '”').take(40)
        // For "2｜该起来走走", sep is 1, head is "2" and the spec is pool[1]. There is no half-width
        // bar, so why falls back to the text after the full-width one. A line with no bar at all
        // still yields a Suggest, with an empty why.
        return Suggest(spec.label, why)
    }

    /**
     * Pads the hour or minute to two digits, for example 7 becomes "07".
     */
    private fun Int.pad(): String = if (this < 10) "0$this" else "$this"
}
