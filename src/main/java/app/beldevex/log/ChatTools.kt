/*
 * Turns a user's chat message into a tool plan, gathers material for the model before it replies,
 * and runs the tools the model calls. plan() matches the text against fixed phrase lists, and
 * queryOf() pulls a search topic out of the message. gather() turns the Plan into prompt text: web
 * results, a few alternative actions, or an instruction for laying out steps. Each part only runs
 * if its per-chat switch, read through on(), is set. exec() maps a tool name plus JSON arguments
 * to a store, search, script, card, page or learning helper and returns plain text for the model.
 */
package app.beldevex.log

import android.content.Context

import app.beldevex.data.Card
import app.beldevex.data.Cards
import app.beldevex.data.Hand
import app.beldevex.data.Headless
import app.beldevex.data.Js
import app.beldevex.data.Learn
import app.beldevex.data.Pager
import app.beldevex.data.SkillItem
import app.beldevex.data.Store
import app.beldevex.data.WebSearch
import app.beldevex.gate.AltRecommend

import org.json.JSONObject

/** 对话里能用的工具，每一件都按会话单独开关。 */
object ChatTools {
    const val BRIEF  = "brief"   // 查拦截跟完成记录（默认开）
    const val WEB    = "web"     // 联网查（按次计费，默认关）
    const val ACTS   = "acts"    // 对话里直接推一件事
    const val SCRIPT = "script"  // 帮着排一个动作
    const val CODE   = "code"    // 动手：自己写脚本跑在手机上（默认开）

    /**
     * The list follows the declaration order of the five ids, and label() and note() cover each of
     * them.
     */
    val ALL = listOf(BRIEF, WEB, ACTS, SCRIPT, CODE)

    fun label(id: String) = when (id) {
        BRIEF -> "查账"; WEB -> "联网"; ACTS -> "推动作"; SCRIPT -> "建剧本"; CODE -> "动手"; else -> id
    }
    fun note(id: String) = when (id) {
        BRIEF -> "让它能翻你的拦截和完成记录"
        WEB -> "它答不上来的，可以上网查（按次计费）"
        ACTS -> "它可以直接推一件你现在能做的事"
        SCRIPT -> "你说要什么，它可以帮你排成一个动作"
        CODE -> "它能自己写脚本算你的记录、加动作、打开别的 app 并把文字备好"
        else -> ""
    }
    /** 查账和动手默认开，其余默认关。 */
    fun defaultOn(id: String) = id == BRIEF || id == CODE

    /**
     * Each switch is looked up by chat key and tool id, with defaultOn(id) passed along, so BRIEF
     * and CODE lean on and the rest lean off.
     */
    fun on(store: Store, key: String, id: String) = store.chatTool(key, id, defaultOn(id))

    /** 这条话里有没有值得上网查的东西 —— 问私事、问记录的不算。 */
    data class Plan(
        val web: String = "",     // 有：要查的关键词；没有就是空串
        val news: Boolean = false, // 这是个「外面发生了什么」的问法，整理成热点回
        val acts: Boolean = false, // 想让它推一件事
        val script: Boolean = false, // 想让它排一个动作
    ) { val empty get() = web.isEmpty() && !acts && !script }

    /** 问实时、问外面的事的说法。 */
    private val WEB_WORDS = listOf("查一下", "查查", "搜一下", "搜搜", "搜一搜", "最新",
        "现在多少钱", "多少钱", "什么价", "新闻", "股价", "行情", "汇率", "天气",
        "政策", "是谁", "什么是", "什么意思")
    /** 问「最近有什么新闻」这一类 —— 没给具体话题，只问当下世界发生了什么。 */
    private val NEWS_WORDS = listOf("热点", "热搜", "头条", "热点新闻", "新鲜事", "大事",
        "发生什么", "发生了什么", "发生了啥", "出什么事", "什么事", "有什么消息",
        "有什么新闻", "最近怎么样", "现在什么情况")
    /** 单独说「今天」「最近」这些补词不算话题。 */
    private val NEWS_FILLER = Regex("(今天|今日|现在|最近|这两天|这几天|本周|这周|有什么|有啥|什么|发生|了|的|都|看|看看|说说|讲讲|帮我|一下|新闻|热点|热搜|头条)")
    private val OWN_WORDS = listOf("我的记录", "我的账", "我上周", "我最近", "我这周", "拦了几次")
    private val ACT_WORDS = listOf("推荐", "换个", "换个事", "做点什么", "干什么好", "干什么", "找点事", "让我做", "无聊", "没意思")
    private val SCRIPT_WORDS = listOf("做个动作", "设计一个", "加一个动作", "加个动作", "剧本", "自动化", "排一个")
    /** 提不出话题时剩下的这些词，拿去查没有意义。 */
    private val BAD_QUERY = setOf("你", "我", "他", "它", "这个", "那个", "什么", "怎么办", "为什么")

    /**
     * Blank or whitespace-only text returns an all-false Plan. For "帮我查一下今天天气", queryOf gives
     * "今天天气" and "天气" is a WEB_WORDS hit, so the plan is web="今天天气" with news=false.
     */
    fun plan(text: String, own: String = ""): Plan {
        val t = text.trim(); if (t.isEmpty()) return Plan()
        // Questions about the user's own records never produce a web query, even when they also
        // contain search phrases.
        val ownCase = OWN_WORDS.any { t.contains(it) }
        val q = if (ownCase) "" else queryOf(t, own)
        val isNews = NEWS_WORDS.any { t.contains(it) }
        // A news phrase alone is enough to count as a request for fresh outside information.
        val fresh = isNews || WEB_WORDS.any { t.contains(it) }
        // 要查就得有个提得出来的话题；提不出来就不查
        val webQ = if (ownCase || !fresh || q.length < 2 || q in BAD_QUERY) "" else q
        // 既要有话题也不是在问自己的事，才整理成热点
        val newsHits = isNews && !ownCase && webQ.isNotEmpty()
        // The action and script flags are set independently of the web decision, so one message
        // can trigger all three.
        return Plan(webQ, newsHits, ACT_WORDS.any { t.contains(it) }, SCRIPT_WORDS.any { t.contains(it) })
    }

    /**
     * The news check below tests the original text, not the stripped q. For "最近有什么新闻？",
     * NEWS_FILLER removes every remaining word, core is empty, and the fixed query "今天 热点 新闻" is
     * returned.
     */
    fun queryOf(text: String, own: String = ""): String {
        // 去掉请求前缀、去掉句末语气词，余下就是这一点要查的东西
        var q = text.trim()
            .replace(Regex("^(帮我|麻烦你|麻烦|你能不能|你能|你可以|请)+"), "")
            .replace(Regex("^(查一下|查查|搜一下|搜搜|搜一搜|搜个|查个)"), "")
            .replace(Regex("[？?。！!，,~\\s]+$"), "")
            .replace("怎么样", " ").replace("是什么", " ").replace("是谁", " ")
            .replace("呢", "").replace("吗", "")
            .split(Regex("\\s+")).filter { it.isNotBlank() }.joinToString(" ").trim()
        // 新闻类的问题：去掉自己的名字和「今天」这类补词
        if (NEWS_WORDS.any { text.contains(it) }) {
            // The caller's own name is removed so that it does not become the news topic.
            if (own.isNotBlank()) q = q.replace(own, " ").trim()
            val core = q.replace(NEWS_FILLER, " ").split(Regex("\\s+"))
                .filter { it.isNotBlank() }.joinToString(" ").trim()
            // 剩下的话题太短就退回查今天的热点新闻
            return if (core.length >= 2) (core + " 新闻").take(60) else "今天 热点 新闻"
        }
        // The query is cut to 60 characters before trimming, so a cut can leave a trailing space
        // that trim then drops.
        return q.take(60).trim()
    }

    /** 每轮问答之前先把该查的都查上，返回拼好的材料（可能是空串）。 */
    suspend fun gather(store: Store, chat: Chat, plan: Plan, allowWeb: Boolean = true, onStage: (String) -> Unit): String {
        val sb = StringBuilder()
        // A web search needs three things: the caller must allow it, the plan must carry a topic,
        // and the chat's WEB switch must be on.
        if (allowWeb && plan.web.isNotEmpty() && on(store, chat.key, WEB)) {
            onStage("正在上网查")
            when (val r = WebSearch.search(store.aiKey, plan.web, 4)) {
                is WebSearch.Outcome.Ok -> {
                    sb.append("刚查到的资料（网上搜「").append(plan.web).append("」，只挑跟问题相关的引，别整段抄）：\n")
                    // 逐条列出来源
                    r.hits.take(4).forEachIndexed { i, h ->
                        sb.append("${i + 1}. ")
                        if (h.site.isNotBlank()) sb.append(h.site).append("｜")
                        sb.append(h.title).append('\n')
                        // Each hit contributes at most 400 characters of text, which keeps four
                        // sources short in the prompt.
                        sb.append(h.text.take(400)).append('\n')
                        if (h.url.isNotBlank()) sb.append(h.url).append('\n')
                    }
                    sb.append("引的时候说清楚哪句来自哪条。查不到的要直说，不要拿常识补。这些就是刚刚查回来的实时内容，直接用，别再说你连不上网、拿不到今天的信息。")
                    // This extra formatting instruction is only added when plan() classed the
                    // message as a news question with a usable topic.
                    if (plan.news) sb.append("\n他问的是今天外面发生了什么，不是要你聊这个应用本身。直接从上面挑 5 到 8 条今天的事，一条一行，前面加序号，每条不超过 30 字，后面括号写来源站点。不要点评，不要总结，不要问他是不是想找借口点进去。如果他要的是某个应用站内的榜单（热搜、推荐页），那个你确实看不到 —— 一句带过就行，然后把上面这些今天的事给他。")
                }
                is WebSearch.Outcome.Err -> sb.append("（本来想上网查「").append(plan.web)
                    .append("」，没成：").append(r.why).append("。别编，直说没查到。）")
            }
        }
        if (plan.acts && on(store, chat.key, ACTS)) {
            // If no alternatives come back, nothing about actions is added to the prompt.
            val alts = AltRecommend.pick(store, 3)
            if (alts.isNotEmpty()) sb.append("\n\n他这会儿能做的几件事：").append(alts.joinToString("、"))
                .append("。要推就只推其中一件，说清为什么是这件，别把三个都列出来。")
        }
        if (plan.script && on(store, chat.key, SCRIPT)) {
            sb.append("\n\n他提的是要做个动作。你把要分成几步说清楚：每步做什么、做多久、怎么算做完。别说你帮他建好了 —— 建动作要他自己去「做什么」里点。")
        }
        // The stage label is cleared after all steps, even when no step ran.
        onStage("")
        // Trimming removes the leading blank lines that appear when the web step was skipped.
        return sb.toString().trim()
    }

    /** 执行模型点的一个工具 → 喂回模型的文字结果。 */
    suspend fun exec(ctx: Context, store: Store, chat: Chat, name: String, args: JSONObject): String {
        // Tool switches are not checked here. Each branch returns a text reply, and failures are
        // also returned as text rather than thrown.
        return when (name) {
            "read_usage" -> Chats.aiBrief(store, chat).ifBlank { "他这边还没有记录" }
            "save_skill" -> {
                val sn = (args.opt("name") as? String).orEmpty()
                val sd = (args.opt("desc") as? String).orEmpty()
                val sb = (args.opt("body") as? String).orEmpty()
                // 默认记在当前对象下；是通用手法才传 common
                val at = if (args.optBoolean("common", false)) "" else (chat.pkg ?: "")
                // A blank body is rejected before the store is called. Any false result from
                // saveSkill is reported to the model with a single combined message.
                if (sb.isBlank()) "全文是空的，没存"
                else if (store.saveSkill(sn, sd, sb, at)) "存下了：「${SkillItem.cleanName(sn)}」。" +
                    if (at.isEmpty()) "这条算通用手法，哪个会话都用得上。"
                    else "只记在「${chat.title}」这个对象下，别的会话不会拿它乱指路。"
                else "没存成：要么名字是空的，要么已经攒满 40 条 —— 先删几条旧的。"
            }
            "read_skill" -> {
                val sn = SkillItem.cleanName((args.opt("name") as? String).orEmpty())
                // The lookup is limited to the current package. On a miss, the model receives the
                // names it can use instead.
                val s = store.skillOfIn(sn, chat.pkg)
                if (s == null) {
                    val names = store.skillsFor(chat.pkg).joinToString("、") { it.name }
                    if (names.isEmpty()) "你还没攒下任何做法。做完一件麻烦事可以 save_skill 存一条。"
                    else "没有叫「$sn」的做法。你现在有的：$names"
                } else { store.bumpSkill(s.name); s.body + "\n\n（这是你之前自己写的做法。这次照它来，跑下来发现哪一步不对，就 save_skill 覆盖掉它。）" }
            }
            "web_search" -> {
                // The query is trimmed and capped at 120 characters, and an empty query never
                // reaches the search service.
                val q = (args.opt("query") as? String).orEmpty().trim().take(120)
                if (q.isEmpty()) "没给查询词"
                else {
                    // The model may ask for any count, but at most five hits are formatted in the
                    // reply.
                    val n = args.optInt("count", 4)
                    when (val r = WebSearch.search(store.aiKey, q, n)) {
                        is WebSearch.Outcome.Ok -> r.hits.take(5).joinToString("\n\n") { h ->
                            buildString {
                                if (h.site.isNotBlank()) append(h.site).append("｜")
                                append(h.title)
                                // Only the first 10 characters of the date are kept.
                                if (h.date.isNotBlank()) append("（").append(h.date.take(10)).append("）")
                                append('\n').append(h.text.take(500))
                                append('\n').append(h.url)
                            }
                        }
                        is WebSearch.Outcome.Err -> "搜索没成：" + r.why
                    }
                }
            }
            "run_js" -> {
                val r = Js.run(ctx, store, (args.opt("code") as? String).orEmpty())
                // Script failures get a prefix so the model can tell its error text apart from a
                // normal result.
                if (r.ok) r.text else "脚本没跑成。\n" + r.text
            }
            "open_app_page" ->
                Pager.open(ctx,
                    (args.opt("app") as? String).orEmpty(),
                    (args.opt("search") as? String).orEmpty(),
                    (args.opt("note") as? String).orEmpty())
            "send_card" -> {
                val card = Card.parse(args)
                // A null result from Card.parse is explained as missing content. A false result
                // from Cards.add is explained as the per-round limit of four cards.
                if (card == null) "卡片没发出去：title 是空的，rows / table / note 也都没填。至少给一个 title，或者把要摆的信息放进 rows。"
                else if (!Cards.add(card)) "这一轮已经发了 4 张卡，屏幕装不下了。剩下的写成正文，别再发。"
                else "卡片发出去了：「${card.title}」。它就挂在你这段话下面，里面已经有的东西不用在正文里再念一遍 —— 正文只说结论和下一步。"
            }
            "web_fetch" -> {
                val u = (args.opt("url") as? String).orEmpty().trim()
                // Only the "http" prefix is checked, which also accepts https.
                if (!u.startsWith("http")) "网址不对，要完整网址"
                else {
                    // 抽到的正文太短，就再用 Headless 整页读一遍，取长的那份
                    var t = WebSearch.fetch(store.aiKey, u)
                    // Extraction under 800 characters triggers a full headless read, and the
                    // longer text wins. For example, 300 versus 150 characters keeps the 300.
                    if (t.length < 800) {
                        val h = Headless.read(u)
                        if (h.length > t.length) t = h
                    }
                    when {
                        // Blank text means failure, and under 200 characters is returned with a
                        // warning. Anything longer is cut to 6000 characters.
                        t.isBlank() -> "这个网页打不开"
                        t.length < 200 -> "只读到这么多，正文没有加载出来：\n" + t +
                            "\n（页面可能要登录或者拒绝被程序读取。直说看不到，别拿常识补。）"
                        else -> t.take(6000) + "\n\n（以上是这个网页现在的正文。如果里面只有导航和菜单、没有你要的条目，就直说这页读不到内容，别拿常识补。）"
                    }
                }
            }
            "learn_start" ->
                if (!Hand.alive()) "无障碍服务没开，记不了 —— 他现在去操作，我这边一个字都读不到。让他先去系统设置里把「废了么」的无障碍打开，再回来说一声。"
                else Learn.start((args.opt("subject") as? String).orEmpty())
            "learn_stop" -> Learn.stop()
            else -> "没有这个工具"
        }
    }
}
