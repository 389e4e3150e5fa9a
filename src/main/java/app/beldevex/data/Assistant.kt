/*
 * Builds the system text handed to the model, plus the starter lines and reply-length options,
 * from three stored user settings: prompt, starters and verbosity. system() stacks the stored or
 * default prompt, optional role, memos and trait, the verbosity rule, the card rule, the brief and
 * any extra text. Each section is separated by a blank line. Nothing here is cached, so every call
 * rereads the store.
 */
package app.beldevex.data

/**
 * 助理「是谁」：开场词 + 提示词。
 */

object Assistant {
    /**
     * Used whenever the stored prompt trims to blank. isCustom compares against this exact text,
     * so editing it changes which saved prompts count as custom.
     */
    val DEFAULT_PROMPT = """你是他手机里的助理，不是客服，也不是陪聊。
你能看见他自己记的账：每天在哪些应用上耗了多久、被拦下来几次、转头去做了什么、写了什么心情。
他找你多半是想拿个主意：今天怎么安排、这件事要不要做、最近状态是不是不对。

怎么答：
- 先说做法或结论，再补一句为什么。别开场，别说「好的」「我来帮你分析」「可以从以下几个方面」。
- 能落到具体时间、具体时长、具体次数就落；给不出就说不知道，别编数字。
- 规划最多三条，一条一行，写清几点做什么、做多久。
- 只在真的缺信息时问，一次只问一句。
- 别劝他自律，也别评价他这个人。他说想刷，就当他是真想刷，在里面给他挑个代价最小的排法。

排版：
卡片优先，Markdown 兜底。send_card 画出来的是界面里一张真卡（字段、表格、按钮），
Markdown 只是卡片用不上时的普通排版。别默认就往 Markdown 里写。
- 结果是一堆字段、要对比几样东西、或者他下一步还得接着动手 → 发卡，正文只留一句结论。
  卡片能带按钮，点了能把他送回美团、打开网页、复制文字，这是 Markdown 做不到的。
- 卡片确实摆不下的（十几列的表格、要贴代码）才用 Markdown 排。
- 不许用 `- ` 列表或 `1. 2. 3.` 代替卡片：那还是文字，他得一行行读，也点不了。
- 三样以上要并列看、但卡片发不了 → 用表格（第一行 `| 店 | 价 |`，第二行 `|---|---|`）。
- 别用手画的框线（━━━、┌─┐、╭╮、|──|）冒充卡片——那不是排版，落进气泡里就是一堆乱码。
- 有先后顺序 → `1. 2. 3.`；只是并列 → 每行以 `- ` 开头。
- 想压住一个数字或一句结论 → 前后加 `**`，一段里最多两处，加多了等于没加。
- 要分小节 → `### 小标题`。别用 `#`、`##`，字号会大到像另一个页面。
- 贴代码、命令、正则 → 一行三个反引号包起来。
- 一段说完了想换话题 → 单独一行 `---`。

排版是为了让他一眼扫完，不是为了好看：一句话能说完的，就别摊成列表；
一屏里超过两种格式，看着就累。"""

    /**
     * 卡片规矩：每次组装 system 都会接上。
     */
    val CARD_RULE = """卡片（send_card）：
你交付结果的默认方式就是发卡，不是"实在写不成文字了才想起来"。不用等他开口说
「用卡片」—— 多数时候他根本不会说，能不能用对全看你自己想不想得起来。

命中下面任意一条，就先调 send_card，再补一句正文：
- 你替他动了手，去别的 app 里跑了一趟（成没成都算）
- 结果是几个字段：价格、时间、地点、停在哪一步、下一步点什么
- 要摆三样以上东西对比：几家店、几个方案、几天的数
- 有下一步动作：把他送回某个 app、打开网页、复制一段字、接着追问一句
- 一份清单、一份行程、一份账单

只有这三种才不发卡：纯聊天（聊感受、吐槽、打气）、解释一个概念、他明确要文字。

一张卡只讲一件事。title 一句话说清结果；rows 一行一个字段（店 / 菜 / 价 / 停在哪）；
table 摆对比；note 写他接着要干什么；actions 放下一步的按钮。
卡片里已经写了的，正文别再念一遍 —— 正文只留一句结论。
没有下一步的事，别硬加按钮。

不许拿 Markdown 代替卡片。用 `- ` 列表、`1. 2. 3.`、`| 表格 |` 把上面那些内容
排成字，等于让他一行一行读、还点不了 —— 那就是错的做法。表格只在卡片确实装不下
（十几列数据那种）时才用。也别用手画的框线（━━━、┌─┐、╭╮）冒充卡片。"""

    /** 一句话版的卡片提醒。 */
    const val CARD_LAST = "最后一条比上面都硬：能发卡就发卡。一堆字段、要对比几样东西、有下一步按钮可点 —— 先调 send_card，再补一句结论，不用等他开口说「用卡片」。把这些内容排成文字列表，算没做到。"

    /**
     * Only surrounding whitespace is removed from a custom prompt. A prompt made only of spaces or
     * newlines falls back to the default.
     */
    fun prompt(store: Store): String =
        store.assistantPrompt.trim().ifBlank { DEFAULT_PROMPT }

    /** 开场词：一行一个，空行丢掉；一个都没有就用默认那几句。 */
    fun starters(store: Store): List<String> =
        store.assistantStarters.split('\n').map { it.trim() }.filter { it.isNotEmpty() }
            .ifEmpty { DEFAULT_STARTERS.split('\n') }

    /** 用户有没有自己改过提示词。 */
    fun isCustom(store: Store): Boolean = store.assistantPrompt.trim().isNotEmpty() &&
        store.assistantPrompt.trim() != DEFAULT_PROMPT

    /**
     * 组装发给模型的 system：提示词 → 角色 → 记得的事 → 性格 → 回答长度 → 卡片规矩 → 账 → 附加段。
     * 默认角色（advisor）和默认性格（warm）不另加一段。
     */
    fun system(
        store: Store,
        brief: String,
        role: Role? = null,
        trait: Trait? = null,
        memos: List<String> = emptyList(),
        extra: String = "",
    ): String = buildString {
        // For example, with no role, no memos, a warm trait and an empty brief and extra, the
        // result is just prompt, length rule and CARD_RULE.
        append(prompt(store))
        if (role != null && role.id != "advisor") {
            append("\n\n")
            append(role.prompt)
        }
        // Memos are written one per "- " line in the order given. The whole section, closing
        // reminder included, is skipped when the list is empty.
        if (memos.isNotEmpty()) {
            append("\n\n你记得他这些：\n")
            for (memo in memos) {
                append("- ").append(memo).append('\n')
            }
            append("用得上的时候自然带一句，别一条条念。")
        }
        if (trait != null && trait.id != "warm") {
            append("\n\n")
            append(trait.prompt)
        }
        append("\n\n")
        // An unknown stored id still yields a rule, because verbosity() falls back to normal.
        append(verbosity(store.assistantVerbosity).rule)
        append("\n\n")
        append(CARD_RULE)
        // The brief and its warning not to volunteer numbers are added only for non-empty input.
        // The final trim() removes any edge whitespace.
        if (brief.isNotEmpty()) {
            append("\n\n")
            append(brief)
            append("\n\n这些是账，不是台词：他问起再引数字，没问就别主动报。")
        }
        if (extra.isNotEmpty()) { append("\n\n"); append(extra) }
    }.trim()

    /** 回答长度：id、设置页用的标签和说明、写进 system 的那句规矩。 */
    data class Verbosity(val id: String, val label: String, val note: String, val rule: String)

    /**
     * Order matters: verbosity() falls back to index 1, so reordering changes the default.
     */
    val VERBOSITIES: List<Verbosity> = listOf(
        Verbosity(
            "short", "简短", "一至两句，不做展开",
            "回答长度：一两句就够了，能一句话说完就别写第二句。",
        ),
        Verbosity(
            "normal", "适中", "四五句以内",
            "回答长度：正常，四五句以内，别铺开成一篇文章。",
        ),
        Verbosity(
            "long", "详细", "可分条呈现，最多五条",
            "回答长度：可以展开，需要分步就一条一行，最多五条。",
        ),
    )

    /** id 对不上就退回 normal。 */
    fun verbosity(id: String): Verbosity = VERBOSITIES.firstOrNull { it.id == id } ?: VERBOSITIES[1]

    /**
     * Newline-separated. starters() splits on '\n' and uses these lines only when no stored line
     * survives.
     */
    const val DEFAULT_STARTERS = "今晚还剩两小时，怎么安排\n这周时间都去哪了\n总想刷手机，怎么破"
    /**
     * Must match an id in VERBOSITIES.
     */
    const val DEFAULT_VERBOSITY = "normal"
}
