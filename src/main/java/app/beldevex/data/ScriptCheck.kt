/*
 * Validates a hand-built Script before it is kept, returning Ok or a single Bad with a Chinese
 * reason and a Kind. Checks run in a fixed order (label, step count, then each step's primitive,
 * text and item caps, and per-id ranges), and the first failure ends the call, so only one reason
 * is ever reported.
 */
package app.beldevex.data

object ScriptCheck {

    private const val MAX_LABEL = 12      // 名字最多字数
    private const val MAX_STEPS = 5       // 最多步数
    private const val MAX_ITEMS = 6       // 每步最多条目数
    private const val MAX_TEXT = 400      // 每步文字上限
    private const val MAX_PASTE = 1500    // 自己填的 read 步文字上限

    sealed interface Result {
        data object Ok : Result
        data class Bad(val reason: String, val kind: Kind) : Result
    }

    // 不通过的原因类别。
    enum class Kind { PARAM, NO_PRIMITIVE, AMBIGUOUS }

    // taken = 已有的名字，重名不通过。
    fun check(s: Script, taken: Set<String>): Result {
        // The trimmed label is what gets measured and compared, so "  abc " is checked against
        // taken as "abc"; length counts chars, so 12 Chinese characters pass and 13 fail.
        val label = s.label.trim()
        if (label.isEmpty()) return Result.Bad("没给名字", Kind.AMBIGUOUS)
        if (label.length > MAX_LABEL) return Result.Bad("名字超过 $MAX_LABEL 个字", Kind.PARAM)
        // Exact, case-sensitive match against the trimmed label.
        if (label in taken) return Result.Bad("已经有同名动作了", Kind.PARAM)
        if (s.steps.isEmpty()) return Result.Bad("一步都没有", Kind.AMBIGUOUS)
        if (s.steps.size > MAX_STEPS) return Result.Bad("最多 $MAX_STEPS 步", Kind.PARAM)

        // forEachIndexed is inline, so each return inside it leaves check itself, not just the
        // current step.
        s.steps.forEachIndexed { i, step ->
            val n = i + 1
            val prim = Prims.of(step.id)
            if (prim == null) {
                return Result.Bad("第 $n 步用了不存在的原子「${step.id}」", Kind.NO_PRIMITIVE)
            }
            // A self-sourced read step may hold 1500 chars; every other step allows 400.
            val cap = if (step.id == "read" && step.src == "self") MAX_PASTE else MAX_TEXT
            if (step.text.length > cap) return Result.Bad("第 $n 步的文字太长", Kind.PARAM)
            if (step.items.size > MAX_ITEMS) return Result.Bad("第 $n 步超过 $MAX_ITEMS 项", Kind.PARAM)
            // Ids with no branch here, such as read, get no range check.
            val over = when (step.id) {
                "lookup" -> when {
                    step.text.isBlank() -> "第 $n 步没写查什么"
                    step.text.length > 100 -> "第 $n 步的查询词太长"
                    step.count !in 1..8 -> "第 $n 步的条数要 1~8"
                    else -> null
                }
                "words" -> if (step.count !in 1..20) "第 $n 步的词数要 1~20" else null
                // pass 不能比题数多。
                "quiz" -> when {
                    step.count !in 1..10 -> "第 $n 步的题数要 1~10"
                    // The allowed range follows count: with count 3, pass must be 1..3, so 0 or 4
                    // fails.
                    step.pass !in 1..step.count -> "第 $n 步的通过题数不对"
                    else -> null
                }
                "rounds" -> when {
                    step.rounds !in 1..50 -> "第 $n 步的轮数要 1~50"
                    step.seconds !in 2..60 -> "第 $n 步每轮要 2~60 秒"
                    else -> null
                }
                "timer" -> if (step.seconds !in 5..1800) "第 $n 步的秒数要 5~1800" else null
                "count" -> if (step.target !in 1..30) "第 $n 步的目标要 1~30" else null
                "note" -> if (step.minChars !in 0..100) "第 $n 步的字数要 0~100" else null
                // 自己填的选项才看条数。
                "pick" -> if (step.src == "self" && step.items.size !in 2..4) "第 $n 步要 2~4 个选项" else null
                "checklist" -> if (step.items.isEmpty()) "第 $n 步没有可打勾的条目" else null
                else -> null
            }
            if (over != null) return Result.Bad(over, Kind.PARAM)
            // This runs after the range checks, so a range error is reported before an id
            // mismatch.
            if (prim.id != step.id) return Result.Bad("第 $n 步对不上", Kind.NO_PRIMITIVE)
        }
        return Result.Ok
    }
}
