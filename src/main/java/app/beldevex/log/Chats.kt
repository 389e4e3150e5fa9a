/*
 * Turns Store records into chat rows and timelines, then builds the text the AI sees for each
 * chat. Three kinds of chat key exist: "app:<package>", "act:<normalized action>" and
 * ASSISTANT_KEY. Each key also picks out that chat's saved says in the store. appLines and
 * actLines merge several record kinds plus saved says into one list of Line, sorted by time and
 * then seq. list, actChat and assistantChat use the last line of that list for the preview and
 * timestamp. aiBrief, aiTurns and aiSystem build the record summary, the history turns and the
 * system prompt for a chat, and cleanReply tidies the model's output.
 */
package app.beldevex.log

import app.beldevex.data.Ai
import app.beldevex.data.Assistant
import app.beldevex.data.Card
import app.beldevex.data.Now
import app.beldevex.data.PassRecord
import app.beldevex.data.Personas
import app.beldevex.data.Roles
import app.beldevex.data.StatsCalc
import app.beldevex.data.Store
import app.beldevex.data.Traits
import app.beldevex.data.blockStreak
import app.beldevex.data.blocksToday
import app.beldevex.poem.Poems
import app.beldevex.poem.normAction
import app.beldevex.targetLabel
import app.beldevex.ui.Rich
import app.beldevex.ui.dayStartOfMillis
import app.beldevex.ui.fmtDayLabel
import app.beldevex.ui.fmtDuration
import app.beldevex.ui.fmtTime
import app.beldevex.ui.fmtVoice

import java.util.Calendar

/** 聊天列表：app:包名 是拦过的应用，act:动作 是他记下的事，act:AI助理 是助理会话。 */
object Chats {
    const val ASSISTANT = "AI助理"
    /**
     * Key for the assistant's says. aiBrief and aiSystem compare chat.key against it to take the
     * assistant branch.
     */
    const val ASSISTANT_KEY = "act:AI助理"

    /** 助理的会话：最后一条做预览。 */
    fun assistantChat(store: Store): Chat {
        val says = store.says(ASSISTANT_KEY)
        val last = says.lastOrNull()
        // 技能调用那条：选中的那段和正文拼在一起
        val preview = if (last != null && last.tool.isNotEmpty())
            // For a tool call, the picked part and the text are joined with " · ", and blank parts
            // are dropped. Example: pick "A" with text "" gives "A", while pick "A" with text "B"
            // gives "A · B".
            listOfNotNull(last.toolPick.ifBlank { null }, last.text.ifBlank { null })
                .joinToString(" · ")
        else last?.text.orEmpty()
        // With no says, lastAt is 0 so the chat sorts last. The count argument counts only the
        // user's own says.
        return Chat(
            key = ASSISTANT_KEY, title = ASSISTANT, pkg = null,
            lastAt = last?.at ?: 0L,
            says.count { !it.ai },   // 他自己说的条数
            preview,
        )
    }

    fun list(store: Store): List<Chat> {
        val out = mutableListOf<Chat>()

        // 拦过的应用
        for (pkg in store.history().map { it.packageName }.distinct()) {
            val lines = appLines(store, pkg)
            if (lines.isEmpty()) continue
            val last = lines.last()
            // The count adds history and abandon records for the package. Rejects, bypasses and
            // says are left out.
            out += Chat("app:$pkg", targetLabel(pkg), pkg, last.at,
                store.history().count { it.packageName == pkg }
                    + store.abandons().count { it.packageName == pkg },
                previewOf(last))
        }
        // 他记下的事，按动作归成一个个对话
        for (act in store.altLogs().map { normAction(it.action) }.distinct()) {
            val lines = actLines(store, act)
            if (lines.isEmpty()) continue
            val last = lines.last()
            out += Chat("act:$act", act, null, last.at,
                store.altLogs().count { normAction(it.action) == act }, previewOf(last))
        }
        // AI 助理：跟它说过话才出现在列表里
        if (store.says(ASSISTANT_KEY).isNotEmpty()) out += assistantChat(store)
        // 最近活动排上头
        return out.sortedByDescending { it.lastAt }
    }

    /** 某个动作的对话；没有记录就是 null。 */
    fun actChat(store: Store, action: String): Chat? {
        // The action must already be normalized, because actLines compares it against normAction
        // of each log.
        val lines = actLines(store, action)
        if (lines.isEmpty()) return null
        val last = lines.last()
        return Chat("act:$action", action, null, last.at,
            store.altLogs().count { normAction(it.action) == action }, previewOf(last))
    }

    /** 这个应用的对话里按时间排好的一泡一泡：放行、退出、被拒、被切走，还有对话里说过的话。 */
    fun appLines(store: Store, pkg: String): List<Line> = buildList {
        // The whole list is sorted afterwards by at and then seq, so the order of these loops only
        // matters for lines with equal at and seq, which keep insertion order.
        for (p in store.history().filter { it.packageName == pkg }) {
            val purpose = p.purposeText.trim().ifBlank { "（什么也没写）" }
            // Within one pass, seq 0, 1 and 2 keep the declaration, the re-ask and the result in
            // that order even at the same timestamp.
            add(Line(p.issuedAt, 0, true, purpose, "申报 ${p.declaredMinutes} 分钟"))
            if (p.round > 1) add(Line(p.issuedAt, 1, false, "到点了，再问一次"))
            // The result is placed at least 1 ms after issuedAt. Example: issuedAt 1000 with
            // stayMs 0 puts the result at 1001, after the declaration.
            val at = p.issuedAt + p.stayMs.coerceAtLeast(1)
            add(Line(at, 2, false, resultOf(p), overNote(p)))
        }
        // 没进去就退走的记录 — 认输 / 换成别的事 / 直接退出
        for (a in store.abandons().filter { it.packageName == pkg }) {
            // SURRENDER and ALTERNATIVE get their own wording; any other kind reads as a plain
            // exit.
            val text = when (a.kind) {
                "SURRENDER" -> "我忍不住了，帮我关掉"
                "ALTERNATIVE" -> "换成：" + a.reason.ifBlank { "做点别的" }
                else -> "算了，退出去"
            }
            add(Line(a.occurredAt, 0, true, text))
        }
        // 被拒掉的理由
        for (r in store.rejects().filter { it.packageName == pkg }) {
            add(Line(
                at = r.occurredAt, seq = 0, mine = false,
                text = "「${r.rawText}」这句不行",
                note = rejectText(r.reason),
                true,
            ))
        }
        // 拦截页被切走的那几轮
        for (b in store.bypasses().filter { it.packageName == pkg }) {
            add(Line(
                at = b.at, seq = 0, mine = false,
                text = "拦截页被切走了，这次没算数",
                note = "第 ${b.round} 轮",
                true,
            ))
        }
        // 对话里说过的话（含语音）— 跟记录混排，按时间就是聊天
        for (s in store.says("app:$pkg")) {
            // Says are marked deletable, which is what aiBrief uses to keep them out of the record
            // summary. An AI say is not "mine".
            add(Line(s.at, 0, !s.ai, s.text, voice = s.voice, voiceMs = s.durMs,
                ai = s.ai, quote = s.quote, quoteMine = s.quoteMine, deletable = true,
                tool = s.tool, toolTarget = s.toolTarget, toolPick = s.toolPick,
                steps = s.steps, think = s.think, tokens = s.tokens))
        }
    }.sortedWith(compareBy({ it.at }, { it.seq }))

    /** 他记下的一笔：写了字就出字，没写就是「做完了」。
     *  学古诗那条标题命中诗库时带上诗名。 */
    fun actLines(store: Store, action: String): List<Line> = buildList {
        // Only the exact action "学古诗" tries to match notes against the poem library.
        val poems = action == "学古诗"
        val cards = store.wordCards()
        // 词卡按记录时间挂在对应的那条上：有卡就不出字
        for (r in store.altLogs().filter { normAction(it.action) == action }
            .sortedBy { it.at }) {
            val note = r.note.trim()
            // Word cards are keyed by the log's timestamp. A card at exactly r.at blanks the text,
            // and the card is shown instead.
            val wc = cards[r.at]
            val text = if (wc != null) "" else note.ifBlank { "做完了" }
            add(Line(r.at, 0, true, text, voice = r.voice, voiceMs = r.durMs,
                poem = if (poems && Poems.byTitle(note) != null) note else "", wordCard = wc))
        }
        // 这个动作上的 AI 对话，跟他记下的按时间摆一起
        for (s in store.says("act:$action")) {
            // 技能调用条：拆出回执和选中的那段
            val (txt, tl) = if (s.tool.isNotBlank()) toolSplit(s.text, s.toolPick)
                else s.text to ""
            // For tool says, the text and pick come from toolSplit. Other says keep their text and
            // get an empty pick.
            add(Line(s.at, 0, !s.ai, txt, voice = s.voice, voiceMs = s.durMs,
                ai = s.ai, quote = s.quote, quoteMine = s.quoteMine, deletable = true,
                tool = s.tool, toolTarget = s.toolTarget, toolPick = tl,
                steps = s.steps, think = s.think, tokens = s.tokens))
        }
    }.sortedWith(compareBy({ it.at }, { it.seq }))

    /** 没有 pick 时的老格式「前缀：正文」→ 正文 + 前缀。 */
    private fun toolSplit(text: String, pick: String): Pair<String, String> =
        if (pick.isBlank() && text.contains('：'))
            /**
             * Example: text "Summary：done" with a blank pick gives ("done", "Summary"). The split
             * is on the first full-width colon.
             */
            text.substringAfter('：').trim() to text.substringBefore('：').trim()
        else text to pick

    /** 技能跑出来的结果记进助理对话（开了 aiLogTools 才记）。 */
    fun noteAi(store: Store, tool: String, text: String,
               at: Long = System.currentTimeMillis(), target: String = "",
               pick: String = "") {
        // && binds tighter than ||, so this returns when both text and pick are blank, or whenever
        // aiLogTools is off.
        if (text.isBlank() && pick.isBlank() || !store.aiLogTools) return
        store.addSay(ASSISTANT_KEY, text, at, ai = true, tool = tool, toolTarget = target,
            toolPick = pick)
    }

    /** 喂给 AI 的那块他的记录：对话里能删的那些（说过的话、技能调用）不算记录。 */
    fun aiBrief(store: Store, chat: Chat): String {
        // 助理会话：开关开着才带概况
        if (chat.key == ASSISTANT_KEY)
            // The assistant chat never gets a record list; it gets the overview, or nothing when
            // the switch is off.
            return if (store.assistantBriefOn) assistantBrief(store) else ""
        // Chats without a package are treated as action chats, and their title is used as the
        // action name.
        val lines = (chat.pkg?.let { appLines(store, it) } ?: actLines(store, chat.title))
            .filter { !it.deletable }
        if (lines.isEmpty()) return ""
        val b = StringBuilder("他这边的记录：\n")
        // The cap applies after deletable lines are dropped, so these are the 24 latest record
        // lines in time order.
        for (l in lines.takeLast(24)) {   // 只拿最近 24 条
            val t = "${fmtDayLabel(dayStartOfMillis(l.at))} ${fmtTime(l.at)}"
            b.append(t).append(' ')
                .append(if (l.mine) "他：" else "结果：")
                .append(spoken(l))
                .apply { if (l.note.isNotBlank()) append("（${l.note}）") }
                .append('\n')
        }
        // trim drops the final newline, and the header stays when at least one line exists.
        return b.toString().trim()
    }

    /** 助理用的概况：今天、连续天数、近 7 天的数字、各应用开销、
     *  做成的事、最近写下的几句。 */
    private fun assistantBrief(store: Store): String {
        val b = StringBuilder()
        // The value 1 is Sunday, so dow - 1 indexes the seven-character weekday string. Example:
        // Wednesday is 4, which gives index 3.
        val dow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) // 1=周日
        b.appendLine("今天：${fmtDayLabel(store.dayStartOf(0))} 周${"日一二三四五六"[dow - 1]}")
        b.appendLine("到现在为止：挡下 ${store.blocksToday()} 次，连着 ${store.blockStreak()} 天有拦下来")
        val w = StatsCalc.range(store, 7)
        b.appendLine("近 7 天：放进去 ${w.pass} 次、实际待了 ${fmtDuration(w.minutes)}；" +
            "换掉 ${w.rescue} 次，直接退出 ${w.direct} 次，认输 ${w.surrender} 次")
        // The top five entries are taken as byApp returns them. stayMs is converted to whole
        // minutes for fmtDuration.
        val top = StatsCalc.byApp(store, 7).take(5)
        if (top.isNotEmpty()) b.appendLine("近 7 天各应用：" + top.joinToString("；") {
            "${targetLabel(it.pkg)} ${fmtDuration(it.stayMs / 60_000)}（${it.pass} 次）"
        })
        // The same dayStartOf(6) cutoff is used for the action counts and for the notes below.
        val logs = store.altLogs().filter { it.at >= store.dayStartOf(6) }
        // Counts per normalized action, keeping the six largest.
        val doing = logs.groupingBy { normAction(it.action) }.eachCount()
            .entries.sortedByDescending { it.value }.take(6)
        if (logs.isNotEmpty()) b.appendLine("近 7 天真的做成的事：" +
            doing.joinToString("、") { "${it.key} ${it.value} 次" })
        // The five latest notes come from store order, since this list is not re-sorted by time.
        val notes = store.altLogs().filter { it.at >= store.dayStartOf(6) && it.note.isNotBlank() }
            .takeLast(5)
        if (notes.isNotEmpty()) b.appendLine("最近写下的几句：" +
            notes.joinToString("；") { it.note.trim() })
        return b.toString().trim()
    }

    /** 聊天记录拼成 Ai 要的轮次：空话跳过，同一方连着说的并成一轮，
     *  末尾不是他说的就剪掉。 */
    fun aiTurns(store: Store, chat: Chat, max: Int = 20): List<Ai.Turn> {
        // 技能调用不进上下文
        val says = store.says(chat.key)
            .filter { it.tool.isBlank() }
            .sortedBy { it.at }
        val out = mutableListOf<Ai.Turn>()
        // Up to max * 2 + 2 says are read before blanks are skipped and turns merged. With the
        // default 20, that is 42 says.
        for (s in says.takeLast(max * 2 + 2)) {
            // When the brief text is empty, a voice say becomes a placeholder carrying its
            // duration. A say that is still blank is skipped.
            val c = Card.brief(s.text.trim()).ifEmpty {
                if (s.voice.isNotEmpty()) "[一条语音 ${fmtVoice(s.durMs)}]" else ""
            }
            if (c.isBlank()) continue
            val role = if (s.ai) "assistant" else "user"
            val last = out.lastOrNull()
            // Consecutive says from the same side are merged into one turn joined by a newline.
            if (last != null && last.role == role)
                out[out.lastIndex] = Ai.Turn(role, last.content + "\n" + c)
            else out.add(Ai.Turn(role, c))
        }
        // The result always ends on a user turn, or is empty. Example: user "a", AI "b", AI "c"
        // merge to [user a, assistant b\nc], and the trailing assistant turn is removed.
        while (out.isNotEmpty() && out.last().role != "user") out.removeAt(out.lastIndex)
        return out
    }

    /** 这段聊天的系统提示。
     *  @param personaId 他挑的语气（Personas）；找不到就不加。 */
    fun aiSystem(store: Store, chat: Chat, personaId: String = "", brief: String = "",
                 memos: List<String> = emptyList(), extra: String = "",
                 allowDo: Boolean = false): String {
        val isAssistant = chat.key == ASSISTANT_KEY
        // The role and trait choices depend on whether this is the assistant chat and whether it
        // is an app chat.
        val role = Roles.of(store.chatRole(chat.key, isAssistant, chat.pkg != null))
        val trait = Traits.of(store.chatTrait(chat.key, chat.pkg != null))
        if (isAssistant) {
            // Assistant order is: the identity base, then the persona tail, the time block and
            // CARD_LAST. The skill catalog comes after these only when allowDo is true.
            val base = Assistant.system(store, brief, role, trait, memos, extra)
            // 语气、当前时间和发卡要求跟在身份块后面
            val tail = personaTail(personaId) + "\n\n" + Now.block() +
                "\n\n" + Assistant.CARD_LAST
            if (!allowDo) return base + tail
            // 能动手时附上技能目录
            val cat = store.skillsBrief(null)
            return base + tail + if (cat.isEmpty()) "" else "\n\n$cat"
        }
        // The other chats build their prompt in this order: fixed text with role.prompt, memos,
        // the trait, the persona, the time and CARD_RULE. Next come the tool block with skills for
        // this package (null for action chats), the brief, extra, and CARD_LAST as the very last
        // part.
        return """
            你是他手机里的一个人，跟「${chat.title}」${if (chat.pkg != null) "这东西" else "这件事"}有牵扯 —— 他就是为这件事来找你说话的。
            ${if (chat.pkg != null) "他每次想点开都得先说一句进来干嘛，后面发生了什么你也都在场。" else "他每做一次，你都在旁边看着。"}
            这些是你本来就该知道的事，不用自我介绍，不用交代你们是什么关系，
            也不用问"有什么可以帮你"。

            ${role.prompt}

            怎么说话：
            - 他问什么就答什么。答完想再补一句也行，但别绕回记录上，除非他自己提起。
            - 像微信里跟熟人聊天：可以说"不知道""懒得说""随你"，可以损他，可以反问。
            - 不许"建议你""希望对你有帮助""首先其次"这种客服腔，也不许写成小作文。
            - 真要说三步以上，就一条一行，编号或「- 」都行；没有三步就别硬列。
            - 不用 emoji，不用成语堆场面。一两处重点可以加粗，别整段都加。

            问事实的时候（新闻、价格、谁是谁、什么进展）：
            - 你手上没有可靠资料就去查，别拿印象凑一个答案。
            - 查到的每一条，能带时间就带时间。没有时间的旧闻不给他说成"最新"。
            - 多条就一条一行；不要把这些包成一段话，也不要在前面加"以下是"。
        """.trimIndent() +
            (if (memos.isEmpty()) "" else
                "\n\n你记得他这些：\n" + memos.joinToString("\n") { "- $it" } +
                "\n用得上的时候自然带一句，别一条条念，也别显得是在翻本子。") +
            "\n\n" + trait.prompt + personaTail(personaId) + "\n\n" + Now.block() +
            "\n\n" + Assistant.CARD_RULE +
            (if (allowDo) "\n\n" + DO_BLOCK +
                    store.skillsBrief(chat.pkg).let { if (it.isEmpty()) "" else "\n\n$it" } else "") +
            (if (brief.isEmpty()) "" else
                "\n\n$brief\n\n他问起这些，你就照实说；没问，就别主动报数。") +
            (if (extra.isEmpty()) "" else "\n\n$extra") +
            // 发卡要求放在最末尾
            "\n\n" + Assistant.CARD_LAST
    }

    /** 能动手时接在系统提示里的那段：手上有哪些工具、什么时候用。 */
    private val DO_BLOCK = """你能动手：
- 要算他的记录、整理数字 → run_js 写一段脚本在手机上跑，拿结果说话，别心算。
- 要去别的 app 里办事 → open_app_page 把它打开，要搜的词带上，要他粘的字放进剪贴板。里面的按钮、付款你碰不到，跟他说清楚下一步点哪。
- 做完一件麻烦事 → save_skill 把做法存下来；下次先 read_skill 取出来照做。
- 他说「我教你」→ learn_start 看着他操作，他说完了就 learn_stop。"""

    /**
     * An unknown id adds nothing. A known one starts with a blank line, so it can be concatenated
     * straight after other text.
     */
    private fun personaTail(personaId: String): String {
        val p = Personas.of(personaId) ?: return ""
        return "\n\n" + p.prompt + "\n\n" +
            "语气借" + p.label + "的，但你还是你自己：别自我介绍、别说\"我是${p.label}\"、别提请人设这回事。" +
            "这段只借语气，不换立场：跟上面「你跟他的关系」打架的时候，一律按关系来。" +
            "无论像谁，他说的每句话都得接住 —— 语气不重要，答得上才重要。"
    }

    /** 回复里露出来的 DSML 工具调用标签行。 */
    private val DSML = Regex("<[｜|]{2}DSML[｜|]{2}")
    /**
     * Drops every line that contains the DSML marker, whether written with full-width or ASCII
     * bars. It then converts full-width bold stars and collapses three or more newlines to two.
     * Example: "a\n\n\n\nb" becomes "a\n\nb".
     */
    fun cleanReply(s: String): String = s.lines()
        .filter { !DSML.containsMatchIn(it) }
        .joinToString("\n")
        .replace("\r\n", "\n")
        // 全角星号换回半角，粗体才认得出
        .replace("＊＊", "**")
        // 连续空行压成一个，行尾空格去掉
        .replace(Regex("\n{3,}"), "\n\n")
        .lines().joinToString("\n") { it.trimEnd() }
        .trim()

    /** 念出来用的字：去掉标记和链接，压掉多余空白。 */
    fun speechOf(text: String): String = Rich.plain(text)
        // 链接不念
        .replace(Regex("https?://\\S+"), "")
        .replace(Regex("[ \\t]+"), " ").replace(Regex("\n{2,}"), "\n").trim()

    /** 引用条上显示的那句。 */
    fun quoteOf(l: Line): String = when {
        // The order of priority is word card, poem, voice, then text. A voice line shows as voice
        // even when it also has text.
        l.wordCard != null -> "单词 · ${l.wordCard.count} 个"
        l.poem.isNotEmpty() -> "古诗 · ${l.poem}"
        l.voice.isNotEmpty() -> "[语音] ${fmtVoice(l.voiceMs)}"
        else -> Rich.plain(l.text)
    }

    /** 给 AI 看的一条记录的内容：词卡列出英中对照（最多 140 字），空字写「（没写）」。 */
    private fun spoken(l: Line): String {
        // The word list is cut to 140 characters after joining, so the last pair can be cut
        // mid-word.
        val c = l.wordCard
        if (c != null) return "背了 ${c.count} 个词：" +
            c.words.joinToString("、") { "${it.en} ${it.cn}" }.take(140)
        return l.text.ifBlank { "（没写）" }
    }

    /**
     * The order of priority matches quoteOf, except that voice is used only when the text is
     * blank. A non-blank note is appended after " · ".
     */
    private fun previewOf(l: Line): String {
        l.wordCard?.let { return "${it.title} · ${it.count} 个词" }
        if (l.poem.isNotEmpty()) return "古诗 · ${l.poem}"
        if (l.text.isBlank() && l.voice.isNotEmpty()) return "[语音] ${fmtVoice(l.voiceMs)}"
        return if (l.note.isBlank()) Rich.plain(l.text) else "${Rich.plain(l.text)} · ${l.note}"
    }

    private fun resultOf(p: PassRecord): String {
        // Minutes are truncated. Example: stayMs 59_999 gives 0 and reads "under a minute", while
        // 0 or less reads "didn't go in".
        val min = p.stayMs / 60_000
        return when {
            p.stayMs <= 0L -> "没进去，退出来了"
            min < 1L -> "待了不到一分钟就出来了"
            else -> "实际待了 ${fmtDuration(min)}"
        }
    }

    private fun overNote(p: PassRecord): String {
        // Compares whole minutes stayed with the declared minutes. Example: declared 10 and stayed
        // 12.5 minutes gives 12 - 10 = 2, so the note shows. One minute over shows nothing.
        val over = p.stayMs / 60_000 - p.declaredMinutes
        return if (over >= 2) "比说好的多 ${fmtDuration(over)}" else ""
    }
}
