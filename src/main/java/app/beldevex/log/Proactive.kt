/*
 * Decides at most once a day whether the assistant chat gets an unprompted line, and writes it.
 * maybe checks the switch, AI readiness, the daily marker, the hour and whether the user already
 * spoke today. It then claims the day, builds a fact summary with briefOf, and sends it with
 * PROMPT to Ai.ask. A reply that passes the filters is stored as an AI message under
 * Chats.ASSISTANT_KEY.
 */
package app.beldevex.log

import app.beldevex.targetLabel
import app.beldevex.data.Ai
import app.beldevex.data.Store
import app.beldevex.data.StatsCalc
import app.beldevex.data.blockStreak
import app.beldevex.data.blocksToday
import app.beldevex.poem.normAction
import app.beldevex.ui.fmtDuration

/** AI 助理会主动开口。
 *
 *  普通聊天是我们主动找它；这里反过来：它像一个忙完一天的人，突然想起一件事，
 *  掏手机发你一句。不是闹钟的"你该去做XX了"，是"我突然想起你前几天那个事"那种。
 *
 *  --- 克制必须做到骨头里 ---
 *   - 每天最多发 1 次（靠 setProactiveDay 占位）
 *   - 只在开关开着 + AI 可用 + 有真实数据可说时才触发
 *   - prompt 禁掉问候/建议/复述——没东西可说就只回一个减号
 *   - 数据只喂"饲料"摘要，不是整份日志，也不是完整 system prompt */
object Proactive {

    /** 最早几点之后才会说话。前半夜别打搅。 */
    private const val HOUR = 20

    private val PROMPT = """你会主动开口 —— 像微信里一个人突然想起件事，发来一句。
规则：
- 只发一句，不超过 40 个字，不要分段
- 不许问候（"在吗""晚上好""今天过得怎么样"），不许问"需要我帮你做什么"
- 不许提"根据你的数据""我注意到"
- 必须说一件真发生过的事：今天被拦了几次、这周哪件事他真做成了、他前几天写下的那句话
- 宁可平淡，不要硬凑。没什么可说的就只回一个减号"""

    /** 满足条件才发。返回是否真发了一句。 */
    suspend fun maybe(store: Store, now: Long = System.currentTimeMillis()): Boolean {
        if (!store.proactiveOn || !store.aiReady) return false
        // 占位优先：今天已经判过一次（不管发没发成），就到此为止
        if (store.proactiveDay() >= store.dayStartOf(0)) return false
        val cal = java.util.Calendar.getInstance().apply { timeInMillis = now }
        // Before 20:00 this returns without setting the marker, so a later call the same day can
        // still try.
        if (cal.get(java.util.Calendar.HOUR_OF_DAY) < HOUR) return false
        // 今天他已经主动跟助理说过话，就不再主动开口
        val saidToday = store.says(Chats.ASSISTANT_KEY).any { !it.ai && it.at >= store.dayStartOf(0) }
        if (saidToday) return false
        // The marker is set before the brief and the request, so an empty brief, a failed call or
        // a rejected reply still uses up the day.
        store.setProactiveDay(store.dayStartOf(0))   // 点占位：本次无论成败都只留这一次
        val brief = briefOf(store)
        if (brief.isEmpty()) return false      // 没真发生过的事可提——宁可不说
        // Any exception from Ai.ask becomes an empty reply, which the next check rejects.
        val said = runCatching {
            Ai.ask(store.aiKey, "deepseek-chat", PROMPT, brief, 120, "proactive")
        }.getOrNull()?.trim().orEmpty()
        if (said.isEmpty() || said == "-" || said == "减号") return false
        // The length limit applies to the trimmed raw reply, before cleanReply.
        if (said.length > 60) return false     // 模型没听话（要分段/要客套）——算了
        store.addSay(Chats.ASSISTANT_KEY, Chats.cleanReply(said), now, ai = true)
        return true
    }

    /** 饲料：只收真发生的数据摘要，一行一件，没有就出空串。 */
    private fun briefOf(store: Store): String {
        val sb = StringBuilder()
        val blocks = store.blocksToday()
        if (blocks > 0) sb.appendLine("今天到现在被拦了 $blocks 次。")
        val streak = store.blockStreak()
        if (streak >= 2) sb.appendLine("连着 $streak 天都有拦下来。")
        val r7 = StatsCalc.range(store, 7)
        if (r7.pass > 0 || r7.stayMs > 0 || r7.rescue > 0) sb.appendLine("近 7 天：放进去 ${r7.pass} 次、实际待了 ${fmtDuration(r7.minutes)}，换掉 ${r7.rescue} 次。")
        // 近 7 天替代记录里重复最多的 3 件事
        val top = store.altLogs()
            .filter { it.at >= store.dayStartOf(6) }
            .groupingBy { normAction(it.action) }
            .eachCount().entries.sortedByDescending { it.value }.take(3)
        // Actions are grouped after normAction, so variants of one action count together.
        if (top.isNotEmpty()) sb.appendLine("这周做成的事：" + top.joinToString("、") { "${it.key} ${it.value} 次" })
        // 他自己写过的话里捡一句最近的
        val note = store.altLogs()
            .filter { it.at >= store.dayStartOf(6) && it.note.isNotBlank() }
            .lastOrNull()
        if (note != null) sb.appendLine("他最近写下的那句：「${note.note.trim()}」")
        val topApp = StatsCalc.byApp(store, 7).take(1)
        if (topApp.isNotEmpty()) sb.appendLine("花时间最多的是 ${targetLabel(topApp[0].pkg)}。")
        // trim drops the final newline, and a week with nothing to report gives an empty string.
        return sb.toString().trim()
    }
}
