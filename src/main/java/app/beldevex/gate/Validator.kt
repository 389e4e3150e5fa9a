/*
 * Accepts or rejects a typed reason. It counts non-whitespace characters against minChars, then
 * rejects text with no letters, text that is mostly one or two repeated characters, and short text
 * containing a filler phrase. The checks run in order, and the first failure gives the reject
 * code.
 */
package app.beldevex.gate

/** 理由最小门槛：去空白计字；纯符号/连打/占位词拒收 */
object Validator {
    const val MIN_CHARS_DEFAULT = 4

    sealed interface Result { data object Ok : Result; data class Reject(val reason: String, val hint: String = HINT_TEXT) : Result }

    fun validate(raw: String, minChars: Int = MIN_CHARS_DEFAULT): Result {
        val text = raw.trim()
        val chars = text.count { !it.isWhitespace() }
        if (chars < minChars) return Result.Reject("TOO_SHORT")
        if (text.none { it.isLetter() }) return Result.Reject("SYMBOL")
        if (isRepeated(text)) return Result.Reject("REPEAT")
        // A filler only rejects short text: with 6 or more characters, a reason that contains "看看"
        // still passes.
        if (chars < 6 && FILLERS.any { text.contains(it) }) return Result.Reject("BLACKLIST")
        return Result.Ok
    }

    /** 剩余还需输入的字数；≤0 表示已达标可放行 */
    fun remaining(raw: String, minChars: Int = MIN_CHARS_DEFAULT): Int =
        (minChars - raw.trim().count { !it.isWhitespace() }).coerceAtLeast(0)

    private fun isRepeated(text: String): Boolean {
        val compact = text.filterNot { it.isWhitespace() }
        if (compact.length < 3) return false
        if (compact.toSet().size == 1) return true                  // 全同字："啊啊啊啊"
        // For example, "打开打开打开" has 2 distinct characters out of 6, giving 0.33, which is below
        // 0.34, so it is rejected.
        return compact.toSet().size.toFloat() / compact.length < 0.34f   // 1-2 字循环："打开打开打开"
    }

    private val FILLERS = listOf("看看", "没事", "随便", "无聊", "刷刷", "逛逛", "用一下", "不知道", "打开")
    const val HINT_TEXT = "再具体一点，你要做什么？"
}
