/*
 * Holds the built-in catalogue of substitute actions and turns each user-defined CustomAction into
 * the same AltSpec shape, so both kinds can be looked up and grouped together. Lookup by label
 * uses byLabel, and resolve falls back to custom actions only when no built-in action has that
 * label. groupedWith and allGroupOrigins order groups by the same rule: the caller's order first,
 * then default groups it left out, then any other group found in the actions, by first appearance.
 * The object keeps no mutable state, so custom actions and display settings are passed in on every
 * call.
 */
package app.beldevex.alt

import app.beldevex.data.CustomAction
import app.beldevex.ui.WxIcon
import app.beldevex.ui.wxIconOf

/**
 * 内置的替代小动作，以及和自定义动作合在一起的分组。
 */
object AltActions {

    // 按名字去重，同名的后者覆盖前者
    private val specs: List<AltSpec> = listOf(
        AltSpec("学古诗", AltKind.POEM, "学习",
            "按住念一遍，松手才算学完。",
            primaryLabel = "念完了", icon = WxIcon.BOOK),
        AltSpec("舒尔特方格", AltKind.SCHULTE, "专注",
            intro = "25 个格子，从 1 按顺序点到 25。点第一个就开表。",
            hints = listOf("别一个个找，整屏一起看", "看到就点，不要犹豫", "点错了接着找，不用回头"),
            primaryLabel = "练完了", icon = WxIcon.FOCUS),
        AltSpec("记录此刻心情", AltKind.NOTE, "心情",
            "不用解释，一句话就够。", noteLabel = "现在心里是什么感觉？",
            primaryLabel = "记下了", icon = WxIcon.PEN),
        AltSpec("提肛 10 次", AltKind.KEGEL, "身体",
            "缩 5 秒，松 4 秒，做 10 次。",
            hints = listOf("像憋住尿一样收紧", "保持住，不要憋气", "完全放松，再开始下一次"),
            reps = 10,
            primaryLabel = "做完了", icon = WxIcon.SQUEEZE),
        AltSpec("喝水一杯", AltKind.WATER, "身体",
            "去倒一杯，回来喝完再走。",
            primaryLabel = "喝完了", icon = WxIcon.DROP),
        AltSpec("深呼吸 3 次", AltKind.BREATH, "身体",
            "跟着圆圈走：吸 4 秒，停 4 秒，呼 4 秒。",
            reps = 3,
            primaryLabel = "做完了", icon = WxIcon.WAVE),
        AltSpec("站起来走两步", AltKind.GENERIC, "身体",
            "身体先离开椅子，脑子才会离开那个视频。",
            hints = listOf("站起来，别扶着桌子", "走出房间，走廊走一趟", "回来坐下，手不要碰手机"),
            duration = 45,
            primaryLabel = "走完了", icon = WxIcon.WALK),
        AltSpec("靠墙站 1 分钟", AltKind.GENERIC, "身体",
            "把背交给墙，一分钟不看屏幕。",
            hints = listOf("后脑、肩胛、臀部贴墙", "收下巴，肩膀放松", "数到 60 再离开"),
            duration = 60,
            primaryLabel = "站完了", icon = WxIcon.WALL),
        AltSpec("洗把脸", AltKind.GENERIC, "身体",
            "用凉水，把手腕也冲一冲。",
            hints = listOf("凉水洗脸", "手腕内侧冲 10 秒", "抬头看镜子里的自己 3 秒"),
            primaryLabel = "洗完了", icon = WxIcon.FACE),
        AltSpec("伸个懒腰", AltKind.GENERIC, "身体",
            "举过头顶，吸气伸展，慢慢放下。",
            hints = listOf("双手举过头顶，十指交叉", "吸气，向上去够 5 秒", "呼气，慢慢放下"),
            duration = 20,
            primaryLabel = "伸完了", icon = WxIcon.STRETCH),
        AltSpec("背单词", AltKind.WORDS, "学习",
            primaryLabel = "记住了", icon = WxIcon.ABC),
        AltSpec("揉眼睛 20 秒", AltKind.GENERIC, "身体",
            "揉完看远处，眼睛也要下班的。",
            hints = listOf("闭上眼睛", "指腹轻揉眼眶四周 20 秒", "睁眼，看 5 米外的东西 5 秒"),
            duration = 20,
            primaryLabel = "揉完了", icon = WxIcon.EYE),
        AltSpec("给家里发条消息", AltKind.NOTE, "心情",
            "先想好要说的一句，发出去就行。",
            noteLabel = "想对家里说的一句话…",
            primaryLabel = "想好了", icon = WxIcon.CHAT),
        AltSpec("写一句今天的收获", AltKind.NOTE, "心情",
            "一行就够，不修饰。",
            noteLabel = "今天学到 / 想通的一件事…",
            primaryLabel = "写下了", icon = WxIcon.NOTE),
        AltSpec("看书", AltKind.GENERIC, "学习",
            intro = "",
            hints = listOf("离开手机，拿起书", "读完两页", "用一句话记住它讲了什么"),
            primaryLabel = "去阅读", icon = WxIcon.PAGES),
    ).associateBy { it.label }.values.toList()

    /**
     * Built from specs, which are already unique by label, so each key maps to one spec; custom
     * actions are not in this map, so of() never returns them.
     */
    private val byLabel = specs.associateBy { it.label }
    /**
     * Recomputed on each read. associateBy keeps a repeated label at the position where it first
     * appeared, while the later spec's values replace the earlier ones.
     */
    val ordered: List<String> get() = specs.map { it.label }

    /** 按名字找内置动作。 */
    fun of(label: String): AltSpec? = byLabel[label]

    /** 可选的图标。 */
    val iconChoices: List<WxIcon> = listOf(
        WxIcon.GRID, WxIcon.PEN, WxIcon.NOTE, WxIcon.BOOK, WxIcon.PAGES, WxIcon.ABC,
        WxIcon.DROP, WxIcon.WAVE, WxIcon.SQUEEZE, WxIcon.WALK, WxIcon.STRETCH, WxIcon.EYE,
        WxIcon.FACE, WxIcon.WALL, WxIcon.CHAT, WxIcon.FOCUS, WxIcon.HEART, WxIcon.MIC,
    )

    /** 默认的分组顺序。 */
    private val groupOrder = listOf("学习", "身体", "心情", "专注", "其他")

    /** 把自定义动作转成 [AltSpec]，说明为空时用默认文案。 */
    fun specOf(c: CustomAction) = AltSpec(
        c.label, AltKind.GENERIC, c.group,
        if (c.intro.isBlank()) "自己加的一件小事，做完了再走。" else c.intro,
        primaryLabel = "做完了", icon = wxIconOf(c.icon),
    )

    /** 先找内置动作，找不到再找同名的自定义动作。 */
    fun resolve(label: String, custom: List<CustomAction>): AltSpec? =
        of(label) ?: custom.firstOrNull { it.label == label }?.let(::specOf)

    /** 内置动作按 [groupOrder] 分组，空组不出现。 */
    val grouped: List<Pair<String, List<AltSpec>>> get() =
        groupOrder.mapNotNull { g -> specs.filter { it.group == g }.takeIf { it.isNotEmpty() }?.let { g to it } }

    /** 内置动作在前、自定义动作在后，按分组顺序分组；隐藏的分组和动作不出现，分组名可由 [names] 改写。 */
    fun groupedWith(
        custom: List<CustomAction> = emptyList(),
        names: Map<String, String> = emptyMap(),
        order: List<String> = emptyList(),
        hidden: Set<String> = emptySet(),
        hiddenActions: Set<String> = emptySet(),
    ): List<AltGroup> {
        // Built-in specs come first, so inside a group they come before custom ones. Labels are
        // not de-duplicated here.
        val all = specs + custom.map(::specOf)
        // Example: order = ["心情"] gives ["心情", "学习", "身体", "专注", "其他"]. Repeated entries within
        // order are kept.
        val baseOrder = if (order.isEmpty()) groupOrder else order + groupOrder.filter { it !in order }
        // A group that appears only in the actions, such as a custom "运动", is added after all
        // ordered groups.
        val gr = baseOrder + all.map { it.group }.distinct().filter { it !in baseOrder }
        return gr.mapNotNull { g ->
            if (g in hidden) return@mapNotNull null
            // hiddenActions is matched by label, so one entry hides a built-in action and any
            // custom action with the same label.
            val items = all.filter { it.group == g && it.label !in hiddenActions }
            // A group whose actions are all hidden is dropped. The raw key is always kept, and
            // names only changes the display title.
            if (items.isEmpty()) null else AltGroup(g, names[g] ?: g, items)
        }
    }

    /** 所有分组标识：先按顺序排，再补上内置和自定义动作里出现的其他分组。 */
    fun allGroupOrigins(custom: List<CustomAction>, order: List<String>): List<String> {
        // Uses the same ordering rule as groupedWith, but skips the hidden and empty checks, so
        // hidden groups and groups with no actions are still listed.
        val base = if (order.isEmpty()) groupOrder
                   else order + groupOrder.filter { it !in order }
        // distinct keeps the first appearance, so built-in groups come before custom ones.
        val extra = (specs.map { it.group } + custom.map { it.group }).distinct()
        // With an empty order and no new custom groups, the result is exactly groupOrder,
        // including "其他", which groupedWith drops because no built-in action uses it.
        return base + extra.filter { it !in base }
    }
}
