/*
 * Turns recent chat lines into at most two short facts about a person through a model call, then
 * folds them into a capped list of notes. extract sends the last 24 lines, and parse strips
 * markers from the reply. merge appends the new notes, skips near-duplicates and keeps the newest
 * MAX.
 */
package app.beldevex.data

/**
 * 好感便签:AI 对"这个人"的累积知识。
 *
 * 存的是关于人的事实,从最近的对话里让模型挑出来,最多留 MAX 条。
 */
object Memo {
    const val EVERY = 8
    const val MAX = 8                // 便签上限
    private const val PROMPT =
        "下面是一个人跟某个东西最近的几段对话。挑出 0 到 2 条\"关于他这个人、\n" +
        "以后再聊还用得上\"的事实。\n\n" +
        "要具体：在准备什么、什么时段容易出问题、明确说过讨厌什么、身体或家里的状况。\n" +
        "不要：一次性的情绪（\"今天不想动\"）、它自己干过的事、他待了多久这类的账、\n" +
        "空泛的判断（\"他压力大\"）。\n\n" +
        "一条一行，不超过 25 个字，不要写\"他\"开头，不要编号，不要解释。\n" +
        "一条都挑不出来就只回一个减号。"

    /** 从最近的对话里攒出新便签(可能 null=这次没啥可记)。 */
    suspend fun extract(apiKey: String, chatTitle: String, lines: List<String>): List<String>? {
        // A blank key, no lines, a failed call or a blank reply gives null; a reply of just "-"
        // parses to an empty list.
        if (apiKey.isBlank() || lines.isEmpty()) return null
        val sb = StringBuilder()
        sb.append("对象：「$chatTitle」").append("\n对话：\n")
        for (l in lines.takeLast(24)) sb.append(l).append('\n')
        val a = runCatching { Ai.ask(apiKey, "deepseek-chat", PROMPT, sb.toString().trim(), 200, "memo") }
            .getOrNull() ?: return null
        if (a.isBlank()) return null
        return parse(a)
    }

    /** 便签合并:新条追加在后。与已有条相同、或前 6 字相同(两边都至少 6 字)的新条跳过,超 MAX 丢最旧。 */
    fun merge(old: List<String>, fresh: List<String>): List<String> {
        if (fresh.isEmpty()) return old.takeLast(MAX)
        val out = old.toMutableList()
        for (n in fresh) {
            // Old "每天晚上十点后容易熬夜" and new "每天晚上十点后失眠" share their first 6 characters, so the new
            // note is skipped.
            val dup = out.any { it == n || (it.length >= 6 && n.length >= 6 && it.take(6) == n.take(6)) }
            if (!dup) out += n
        }
        // 7 old notes plus 3 new ones makes 10; 8 are kept and the 2 oldest are dropped.
        return out.takeLast(MAX)
    }

    /**
     * Strips leading numbering such as "1." or "2、", then keeps up to two distinct lines of 2–50
     * characters.
     */
    fun parse(raw: String): List<String> =
        raw.lineSequence()
            .map { it.trim() }
            .map { it.removePrefix("-").removePrefix("•").removePrefix("*").trim() }
            .map { it.replace(Regex("""^\d+[.、)]\s*"""), "").trim() }
            .map { it.trim('"', '“', '”', '「', '」', '。') }
            .filter { it.isNotEmpty() && it != "减号" && it != "无" }
            .filter { it.length in 2..50 }
            .distinct()
            .take(2)
            .toList()
}
