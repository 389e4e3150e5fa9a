/*
 * Holds the fixed list of step kinds, each with an id, a display name and a short description.
 * Three helpers are keyed by the same raw id strings: `of` looks up a catalogue entry, `blank`
 * builds a ScriptStep preset for that kind, and `describe` turns a step's fields into a one-line
 * summary.
 */
package app.beldevex.data

/** 积木：可用的原子动作，以及各自的默认参数和简短描述。 */
object Prims {
    val all = listOf(
        Prim("timer", "计时", "倒计时，到点才算做完"),
        Prim("rounds", "循环", "做几轮，每轮几秒"),
        Prim("count", "数数", "点一次加一，数到目标"),
        Prim("note", "写一句", "写够字数才算做完"),
        Prim("read", "读一段", "给一段文字，读完点完成"),
        Prim("words", "背几个词", "过一遍几个单词"),
        Prim("quiz", "答题", "出几道题，答对够数才算过"),
        Prim("pick", "做一个选择", "从几个选项里挑一个"),
        Prim("checklist", "打勾", "几步都勾上才算做完"),
        Prim("lookup", "查资料", "联网查一遍，列出要的几项，每项带出处"),
    )

    /**
     * Returns null for an id not in the list; `describe` relies on that for its fallback.
     */
    fun of(id: String) = all.find { it.id == id }

    /** 一个拿来即可编辑的空白积木。 */
    fun blank(id: String): ScriptStep {
        // Each kind starts from the ScriptStep defaults, so any field a kind doesn't set keeps its
        // default value. An unknown id gets this bare step back unchanged.
        val cleared = ScriptStep(id = id)
        return when (id) {
            "timer" -> cleared.copy(seconds = 60)
            "rounds" -> cleared.copy(seconds = 4, rounds = 3)
            "count" -> cleared.copy(target = 3, unit = "次")
            "note" -> cleared.copy(text = "写一句就好", minChars = 8)
            "read" -> cleared.copy(text = "读一段两百字以内的短文", src = "ai")
            "words" -> cleared.copy(src = "ai", count = 5)
            "quiz" -> cleared.copy(text = "考一考刚才读过的内容", src = "ai", count = 3, pass = 2)
            "pick" -> cleared.copy(text = "给三个今晚就能做的小事", src = "ai", count = 3)
            "checklist" -> cleared.copy(items = listOf("第一件事", "第二件事"))
            "lookup" -> cleared.copy(
                text = "查一下这个东西最近的公开资料",
                count = 4, items = listOf("是什么", "关键数字", "最近变化"),
            )
            else -> cleared
        }
    }

    /**
     * For "words" and "pick", a "self" source counts the user's own items, while any other source
     * uses the count field or a generic phrase. For example, a "words" step with count=5 and src
     * "ai" gives "背 5 个词". An unknown id falls back to the catalogue name, or to an empty string
     * when `of` finds nothing.
     */
    fun describe(s: ScriptStep): String = when (s.id) {
        "timer" -> "${s.seconds} 秒"
        "rounds" -> "${s.rounds} 轮 × ${s.seconds} 秒"
        "count" -> "${s.target} ${s.unit.ifBlank { "次" }}"
        "note" -> if (s.minChars > 0) "至少 ${s.minChars} 字" else "写一句"
        "read" -> when (s.src) {
            "self" -> "读自己给的那段（${s.text.length} 字）"
            "poem" -> "读一首古诗"
            else -> "读 AI 现写的一段"
        }
        "words" -> if (s.src == "self") "${s.items.size} 个词" else "背 ${s.count} 个词"
        "quiz" -> "出 ${s.count} 题，答对 ${s.pass} 题算过"
        "pick" -> if (s.src == "self") "从 ${s.items.size} 个里挑一个" else "从 AI 给的选项里挑一个"
        "checklist" -> "${s.items.size} 步"
        "lookup" -> if (s.items.isEmpty()) "搜 ${s.count} 条，自己挑要点" else
            "${s.items.size} 项，搜 ${s.count} 条"
        else -> of(s.id)?.name.orEmpty()
    }

    data class Prim(val id: String, val name: String, val desc: String)

    const val TIMER = "timer"
    const val ROUNDS = "rounds"
    const val COUNT = "count"
    const val NOTE = "note"
    const val READ = "read"
    const val WORDS = "words"
    const val QUIZ = "quiz"
    const val PICK = "pick"
    const val CHECKLIST = "checklist"
    const val LOOKUP = "lookup"
}
