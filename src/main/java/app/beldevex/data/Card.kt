/*
 * Splits chat message text into plain text and fenced card blocks, turns each block's JSON into a
 * Card, and writes cards back out as a fence, JSON or plain text. parts finds each opening and
 * closing fence line and passes the body to parse(String), which checks it and hands off to
 * parse(JSONObject). That method reads every field through str and the rowOf, lineOf and actOf
 * helpers, which accept alternative key names, and it caps list sizes. Bad JSON and all-empty
 * cards become null, which parts records as Part.Bad instead of throwing. textOf and brief reuse
 * parts to build plain readable text, or a shorter text in which each card becomes a one-line hint
 * naming its title.
 */
package app.beldevex.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * 卡片:模型写一块 ```card {json} 围栏,客户端剥出来渲染成卡片。
 *
 * 解析是非可信边界:坏了返回 null / [Part.Bad],绝不崩。
 */
data class Card(
    val title: String,
    val sub: String = "",
    val rows: List<Row> = emptyList(),
    val table: List<List<String>> = emptyList(),
    val note: String = "",
    val tone: Tone = Tone.INFO,
    /** 一枚小徽章;空则不写入 json。 */
    val badge: String = "",
    /** 卡内按钮(解析时最多 3 个)。 */
    val actions: List<Act> = emptyList(),
) {
    /** 标题、行、表格、备注全空。 */
    val empty: Boolean get() = title.isBlank() && rows.isEmpty() && table.isEmpty() && note.isBlank()

    /**
     * 卡内按钮:label 为显示字,verb 为动作(已知的列在 VERBS),arg 为参数。
     */
    data class Act(val label: String, val verb: String, val arg: String = "") {
        /** verb 是否在 VERBS 里。 */
        val known: Boolean get() = verb in VERBS
    }

    /**
     * One key/value line of a card; parsing drops a row only when both k and v are empty.
     */
    data class Row(val k: String, val v: String, val note: String = "")

    /**
     * id is the lowercase string read from and written to the card JSON.
     */
    enum class Tone(val id: String, val fallback: String) {
        INFO("info", ""),
        OK("ok", "完成"),
        WARN("warn", "注意");

        companion object {
            /**
             * Lookup ignores surrounding spaces and case, so " OK " gives OK; any unknown or empty
             * string falls back to INFO.
             */
            fun of(s: String): Tone {
                val raw = s.trim().lowercase()
                return entries.firstOrNull { it.id == raw } ?: INFO
            }
        }
    }

    /** 消息正文的切片:普通文字、卡片,或解析不成卡片的围栏。 */
    sealed interface Part {
        data class Text(val s: String) : Part
        data class Pic(val card: Card) : Part

        /** 围栏内容解析不成卡片时的原文。 */
        data class Bad(val raw: String) : Part
    }

    companion object {
        /**
         * FENCE is the tag that fence() writes; OPEN also accepts it in any case, with an optional
         * beldevex- or beldevex_ prefix.
         */
        const val FENCE = "card"
        /** 已知的按钮动作。 */
        val VERBS = setOf("open", "url", "copy", "say", "none")

        // 开围栏:忽略大小写,允许 beldevex- / beldevex_ 前缀。
        private val OPEN = Regex("""(?m)^[ \t]*```[ \t]*(?:beldevex[-_])?card[ \t]*$""", RegexOption.IGNORE_CASE)
        /**
         * A closing fence is a line holding only ``` plus optional spaces or tabs; multiline mode
         * makes ^ and $ match at each line.
         */
        private val CLOSE = Regex("""(?m)^[ \t]*```[ \t]*$""")

        /**
         * These caps count only accepted entries, so invalid items earlier in an array don't use
         * up a slot.
         */
        private const val MAX_ROWS = 8
        private const val MAX_GRID = 8
        private const val MAX_COLS = 5
        private const val MAX_ACTS = 3

        /**
         * 剥出 文字 与 卡片 序列。围栏未闭合时,开围栏起的余下部分丢弃。
         * 空白 TEXT 丢弃。
         */
        fun parts(text: String): List<Part> {
            if (text.isEmpty()) return emptyList()
            val out = ArrayList<Part>()
            var cursor = 0
            while (cursor < text.length) {
                // When no further opening fence exists the loop ends, and the remaining text is
                // added as Text after the loop.
                val open = OPEN.find(text, cursor) ?: break
                // The search for the close starts right after the opening line, so the opening
                // line can never match as its own close.
                val close = CLOSE.find(text, open.range.last + 1)
                if (close == null) {
                    if (open.range.first > cursor) out += Part.Text(text.substring(cursor, open.range.first))
                    // Moving cursor to the end keeps the post-loop step from adding anything, so
                    // an unclosed fence and everything after it are dropped; "hi\n```card\n{"
                    // yields only Text("hi").
                    cursor = text.length
                    break
                }
                if (open.range.first > cursor) out += Part.Text(text.substring(cursor, open.range.first))
                // The fence body is everything between the end of the opening line and the start
                // of the closing one, trimmed.
                val raw = text.substring(open.range.last + 1, close.range.first).trim()
                out += parse(raw)?.let { Part.Pic(it) } ?: Part.Bad(raw)
                cursor = close.range.last + 1
            }
            if (cursor < text.length) out += Part.Text(text.substring(cursor))
            // Text pieces still carry the newlines around the fences; these are trimmed and blank
            // pieces removed, so "hi\n```card\n{\"title\":\"A\"}\n```\n" gives Text("hi") then a
            // Pic.
            return out.mapNotNull { if (it is Part.Text) it.s.trim('\n', '\r').takeIf(String::isNotBlank)?.let(Part::Text) else it }
        }

        /** 解析围栏里的 json。坏了 → null。 */
        fun parse(raw: String): Card? {
            val s = raw.trim()
            // Only JSON objects qualify; an array or a bare word returns null without calling the
            // parser.
            if (!s.startsWith("{")) return null
            // The JSONObject constructor throws on malformed input; runCatching turns that into
            // null.
            val o = runCatching { JSONObject(s) }.getOrNull() ?: return null
            return parse(o)
        }

        /** json 对象 → 卡;全空 → null。 */
        fun parse(o: JSONObject): Card? {
            // Each field falls back to an alternate key when the first is missing or blank, for
            // example title then head.
            val title = str(o.opt("title")).trim().ifBlank { str(o.opt("head")).trim() }
            val sub = str(o.opt("sub")).trim().ifBlank { str(o.opt("desc")).trim() }
            val note = str(o.opt("note")).trim().ifBlank { str(o.opt("hint")).trim() }

            val rows = ArrayList<Row>()
            o.optJSONArray("rows")?.let { a ->
                for (i in 0 until a.length()) {
                    if (rows.size >= MAX_ROWS) break
                    rowOf(a.opt(i))?.let { rows += it }
                }
            }
            val table = ArrayList<List<String>>()
            o.optJSONArray("table")?.let { a ->
                for (i in 0 until a.length()) {
                    if (table.size >= MAX_GRID) break
                    // Items that are neither an array nor a string are skipped, as are empty
                    // lines, and longer lines are cut to MAX_COLS cells.
                    val line = lineOf(a.opt(i)) ?: continue
                    if (line.isNotEmpty()) table += line.take(MAX_COLS)
                }
            }
            val acts = ArrayList<Act>()
            o.optJSONArray("actions")?.let { a ->
                for (i in 0 until a.length()) {
                    if (acts.size >= MAX_ACTS) break
                    actOf(a.opt(i))?.let { acts += it }
                }
            }

            val card = Card(
                title = title,
                sub = sub,
                rows = rows,
                table = table,
                note = note,
                tone = Tone.of(str(o.opt("tone"))),
                badge = str(o.opt("badge")).trim(),
                actions = acts,
            )
            // A card holding only sub, badge, tone or actions still counts as empty and returns
            // null, which parts turns into Part.Bad.
            return card.takeUnless { it.empty }
        }

        private fun rowOf(any: Any?): Row? = when (any) {
            is JSONObject -> {
                // Keys are tried in the order k, key, label; a blank value falls through to the
                // next key.
                val k = str(any.opt("k")).ifBlank { str(any.opt("key")) }.ifBlank { str(any.opt("label")) }.trim()
                val v = str(any.opt("v")).ifBlank { str(any.opt("value")) }.ifBlank { str(any.opt("text")) }.trim()
                val note = str(any.opt("note")).ifBlank { str(any.opt("sub")) }.trim()
                if (k.isEmpty() && v.isEmpty()) null else Row(k, v, note)
            }
            // 或写成 ["名称","45%","冲击角点"]
            is JSONArray -> if (any.length() < 2) null else Row(str(any.opt(0)).trim(), str(any.opt(1)).trim(), str(any.opt(2)).trim())
            is String -> {
                val t = any.trim()
                if (t.isEmpty()) null else {
                    // A string row splits at the first full-width or ASCII bar or colon, so "速度:
                    // 45%" gives Row("速度","45%"); with no separator, or one at index 0, the whole
                    // string becomes the value and the key is empty.
                    val cut = t.indexOfFirst { it == '｜' || it == '|' || it == '：' || it == ':' }
                    if (cut <= 0) Row("", t) else Row(t.take(cut).trim(), t.substring(cut + 1).trim())
                }
            }
            else -> null
        }

        private fun lineOf(any: Any?): List<String>? = when (any) {
            is JSONArray -> (0 until any.length()).map { str(any.opt(it)).trim() }
            is String -> any.split('|', '｜').map { it.trim() }
            else -> null
        }

        /**
         * Non-object items use the shorthand below, so strings, numbers and booleans become say
         * buttons, e.g. 3 gives Act("3","say","3"); arrays and null give null.
         */
        private fun actOf(any: Any?): Act? = when (any) {
            is JSONObject -> {
                val label = str(any.opt("label")).ifBlank { str(any.opt("text")) }.ifBlank { str(any.opt("title")) }.trim()
                // verb is lowercased and defaults to say when none of do, verb, act or action is
                // set; it is not checked against VERBS here.
                val verb = (str(any.opt("do")).ifBlank { str(any.opt("verb")) }
                    .ifBlank { str(any.opt("act")) }.ifBlank { str(any.opt("action")) }
                    .trim().lowercase()
                    .ifBlank { "say" })
                // The text key can supply both label and arg, so {"text":"继续"} gives a say button
                // whose arg is that same text.
                val arg = str(any.opt("arg")).ifBlank { str(any.opt("app")) }
                    .ifBlank { str(any.opt("url")) }.ifBlank { str(any.opt("text")) }.trim()
                if (label.isEmpty()) null else Act(label, verb, arg)
            }
            // 非对象 = 单按钮简写:label 与 arg 都是这句,verb 为 say。
            else -> str(any).trim().takeIf { it.isNotEmpty() }?.let { Act(it, "say", it) }
        }

        /** 取值成串:字符串原样,数字/布尔转串,其余为空。 */
        private fun str(any: Any?): String {
            // JSONObject.NULL marks an explicit JSON null and is mapped to empty, just like a
            // missing key.
            if (any == null || any == JSONObject.NULL) return ""
            return when (any) {
                is String -> any
                is Number, is Boolean -> any.toString()
                else -> ""
            }
        }

        /** 卡 → 围栏串。 */
        fun fence(card: Card): String = "```$FENCE\n${json(card)}\n```"

        /** 卡 → json。 */
        fun json(card: Card): JSONObject = JSONObject().apply {
            // title is always written; the other fields are left out when blank or default, and
            // the key names used (k, v, do, arg) are the first ones parse reads back.
            put("title", card.title)
            if (card.sub.isNotBlank()) put("sub", card.sub)
            if (card.tone != Tone.INFO) put("tone", card.tone.id)
            if (card.badge.isNotBlank()) put("badge", card.badge)
            if (card.rows.isNotEmpty()) put(
                "rows",
                org.json.JSONArray().apply {
                    card.rows.forEach {
                        put(JSONObject().apply { put("k", it.k); put("v", it.v); if (it.note.isNotBlank()) put("note", it.note) })
                    }
                }
            )
            if (card.table.isNotEmpty()) put(
                "table",
                org.json.JSONArray().apply {
                    card.table.forEach { line -> put(org.json.JSONArray().apply { line.forEach { put(it) } }) }
                }
            )
            if (card.note.isNotBlank()) put("note", card.note)
            if (card.actions.isNotEmpty()) put(
                "actions",
                org.json.JSONArray().apply {
                    card.actions.forEach {
                        put(JSONObject().apply { put("label", it.label); put("do", it.verb); if (it.arg.isNotBlank()) put("arg", it.arg) })
                    }
                }
            )
        }

        /** 剥掉围栏的可读正文:卡片转成纯文字,解析不了的围栏丢弃。 */
        fun textOf(text: String): String = parts(text).joinToString("\n") { p ->
            when (p) {
                is Part.Text -> p.s
                is Part.Pic -> plainOf(p.card)
                is Part.Bad -> ""
            }
        }.trim()

        /** 卡 → 纯文字。 */
        fun plainOf(card: Card): String = buildString {
            append(card.title).append("")
            if (card.sub.isNotBlank()) append(" ").append(card.sub)
            card.rows.forEach { r ->
                append('\n')
                // Each row goes on its own line as key：value with the note in full-width brackets;
                // a blank key also drops the colon.
                if (r.k.isNotBlank()) append(r.k).append("：")
                append(r.v)
                if (r.note.isNotBlank()) append("（").append(r.note).append("）")
            }
            // Table lines join cells with " | ", the same bar that lineOf splits on.
            card.table.forEach { append('\n').append(it.joinToString(" | ")) }
            if (card.note.isNotBlank()) append('\n').append(card.note)
        }

        /**
         * 送模型前的精简:卡片换成一句带标题的提示,解析不了的围栏丢弃。
         */
        fun brief(text: String): String = parts(text).joinToString("\n") { p ->
            when (p) {
                is Part.Text -> p.s
                is Part.Pic -> "（这里已发过一张卡片：${p.card.title}；同类结果都这样发卡，别用文字排）"
                is Part.Bad -> ""
            }
        }.trim()

    }
}
