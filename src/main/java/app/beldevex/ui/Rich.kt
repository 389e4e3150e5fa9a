/*
 * Turns a reply written in a small Markdown subset into a flat list of blocks, and styles the
 * inline text of those blocks for Compose. parse reads the reply line by line, using paragraph,
 * list and fence buffers that are closed whenever a different kind of line arrives. inlineOf then
 * styles bold, code and link spans within one block's text, and records where each link ended up
 * in the styled output. linkOf and sourcesOf reuse parse but skip code, card and rule blocks, so
 * links in code are never reported. plain flattens the same blocks to unstyled text.
 */
package app.beldevex.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle

/**
 * Lightweight renderer for the Markdown subset a reply uses.
 */
object Rich {

    /**
     * Block texts keep their inline markup raw; it is styled later by inline or inlineOf. A Head's
     * level is its count of leading hashes (1 to 6). A Table's first row is the header line, and
     * all its rows have the same width.
     */
    sealed interface Block {
        data class Head(val text: String, val level: Int) : Block
        data class Para(val text: String) : Block
        data class Items(val rows: List<String>, val ordered: Boolean) : Block
        data class Table(val rows: List<List<String>>) : Block
        data class Quote(val text: String) : Block
        data class Code(val text: String) : Block

        /** A fenced card block, parsed into a card spec. */
        data class Card(val spec: app.beldevex.data.Card) : Block
        data object Rule : Block
    }

    /**
     * A heading needs whitespace after the hashes, so "#Setup" is not a heading and falls through
     * to a paragraph.
     */
    private val HEAD = Regex("""^(#{1,6})\s+(.+)$""")
    private val RULE = Regex("""^(?:-{3,}|\*{3,}|_{3,})$""")
    private val QUOTE = Regex("""^>\s?(.*)$""")
    private val BULLET = Regex("""^[-*+•]\s+(.+)$""")
    /**
     * Accepts "1. x", "2) x" or "3、x" with up to three digits; the number is matched but never
     * kept.
     */
    private val NUMBER = Regex("""^(\d{1,3})(?:[.)]\s+|、\s*)(.+)$""")
    /**
     * Matches separator rows such as "|:---|--:|", made of dash cells with optional alignment
     * colons and optional outer pipes.
     */
    private val TABLE_SEP = Regex("""^\|?\s*:?-+:?\s*(?:\|\s*:?-+:?\s*)*\|?$""")

    /** Split a raw reply into blocks. */
    fun parse(raw: String): List<Block> {
        // Blank or whitespace-only input yields no blocks at all.
        if (raw.isBlank()) return emptyList()
        val out = mutableListOf<Block>()
        val para = StringBuilder()
        // Rows of the list being collected; listOrdered records whether they came from numbered or
        // bullet lines.
        var list = mutableListOf<String>()
        var listOrdered = false

        // A paragraph is emitted only when it has non-blank text, and the buffer is always cleared
        // for the next one.
        fun flushPara() {
            val t = para.toString().trim()
            if (t.isNotEmpty()) out += Block.Para(t)
            para.setLength(0)
        }

        fun flushList() {
            if (list.isNotEmpty()) {
                // Items gets a copy, and list is then replaced, so later rows never leak into a
                // block that was already emitted.
                out += Block.Items(list.toList(), listOrdered)
                list = mutableListOf()
            }
        }

        fun flushAll() { flushPara(); flushList() }

        val lines = raw.replace("\r\n", "\n").split('\n')
        var i = 0
        var fenceLang = ""
        val fence = StringBuilder()
        var inFence = false

        // Called when a closing fence arrives, or at the end of input for a fence that was never
        // closed.
        fun flushFence() {
            val body = fence.toString().trimEnd()
            fence.setLength(0)
            inFence = false
            // A `card` fence is app UI, not code: promote it to a real card the renderer can draw.
            if (fenceLang == "card" || fenceLang == "beldevex-card" || fenceLang == "ui-card") {
                app.beldevex.data.Card.parse(body)?.let {
                    out += Block.Card(it)
                    // Returning here skips the Code block, so a parsed card appears only once.
                    return
                }
                // Unrecognised kind: degrade to a code block so the intent is still visible.
            }
            // A fence with an empty or whitespace-only body produces no block.
            if (body.isNotEmpty()) out += Block.Code(body)
            fenceLang = ""
        }

        while (i < lines.size) {
            val line = lines[i]
            i += 1
            // Only trailing whitespace is dropped, so indentation inside fenced code survives.
            val trimmed = line.trimEnd()

            if (inFence) {
                // Any line that starts with three backticks after trimming closes the fence,
                // whatever text follows the backticks.
                if (trimmed.trim().startsWith("```")) flushFence() else fence.append(trimmed).append('\n')
                continue
            }
            if (trimmed.trim().startsWith("```")) {
                flushAll()
                inFence = true
                // The tag is lowercased, so "```Card" opens a fence with the language "card".
                fenceLang = trimmed.trim().removePrefix("```").trim().lowercase()
                continue
            }

            // Tables need a pipe row followed by a separator row.
            if (trimmed.trim().contains('|') &&
                i < lines.size && TABLE_SEP.matches(lines[i].trim()) && lines[i].contains('-')
            ) {
                flushAll()
                // i already points past this line, so lines[i] is the separator checked above, and
                // the next increment skips it. For example, "a | b" followed by "---|---" starts a
                // table with the header ["a", "b"].
                val rows = mutableListOf(cellsOf(trimmed.trim()))
                i += 1 // consume separator
                // The table ends at a blank line or at a line with no pipe; that line is then
                // handled normally on the next loop pass.
                while (i < lines.size && lines[i].trim().isNotEmpty() && lines[i].contains('|')) {
                    rows += cellsOf(lines[i].trim())
                    i += 1
                }
                // Short rows are padded with empty cells, so a header of three cells and a row
                // "|x|" give ["x", "", ""].
                val width = rows.maxOf { it.size }
                out += Block.Table(rows.map { r -> r + List(width - r.size) { "" } })
                continue
            }

            val t = trimmed.trim()
            when {
                // A blank line closes any open paragraph or list. Quotes are not buffered, so a
                // blank line does not close them.
                t.isEmpty() -> flushAll()
                HEAD.matches(t) -> {
                    flushAll()
                    val m = HEAD.find(t)!!
                    // "### Setup" becomes Head("Setup", 3).
                    out += Block.Head(m.groupValues[2].trim(), m.groupValues[1].length)
                }
                RULE.matches(t) -> { flushAll(); out += Block.Rule }
                QUOTE.matches(t) -> {
                    flushPara(); flushList()
                    val m = QUOTE.find(t)!!
                    val text = m.groupValues[1].trim()
                    // Consecutive quote lines are merged when the last emitted block is a Quote. A
                    // blank line emits nothing, so "> a", "", "> b" still merge into one quote
                    // with the text "a\nb".
                    val last = out.lastOrNull()
                    if (last is Block.Quote) {
                        out[out.lastIndex] = Block.Quote(last.text + "\n" + text)
                    } else {
                        out += Block.Quote(text)
                    }
                }
                BULLET.matches(t) -> {
                    flushPara()
                    // Switching between bullet and numbered lines closes the current list, so each
                    // Items block holds only one kind.
                    if (list.isNotEmpty() && listOrdered) { flushList() }
                    listOrdered = false
                    list += BULLET.find(t)!!.groupValues[1]
                }
                NUMBER.matches(t) -> {
                    flushPara()
                    if (list.isNotEmpty() && !listOrdered) { flushList() }
                    listOrdered = true
                    list += NUMBER.find(t)!!.groupValues[2]
                }
                else -> {
                    // A plain text line ends any open list, so a wrapped continuation of a list
                    // item starts a new paragraph.
                    flushList()
                    if (para.isNotEmpty()) para.append('\n')
                    para.append(t)
                }
            }
        }
        // An unclosed fence at the end of the input is still emitted, as long as it collected some
        // content.
        if (inFence && fence.isNotEmpty()) flushFence()
        flushAll()
        return out
    }

    /**
     * Strips the outer pipes and then splits on every remaining pipe, so "| a | b |" gives ["a",
     * "b"].
     */
    private fun cellsOf(line: String): List<String> =
        line.trim().trim('|').split('|').map { it.trim() }

    // ---------------------------------------------------------------- inline

    /** A link the reply points at, with its label. */
    data class Link(val url: String, val label: String, val start: Int, val end: Int)

    /** Styled text of a reply together with the links placed in it. */
    data class Inline(val text: AnnotatedString, val links: List<Link>) {
        val plain: String get() = text.text
    }

    /** Markdown `[label](url)` links. */
    private val MD_LINK = Regex("""\[([^\]\n]{1,80})]\((https?://[^)\s]+)\)""")
    /**
     * Stops at whitespace, brackets, parentheses, quotes and full-width punctuation, so a link
     * written inside CJK text ends before that punctuation.
     */
    private val BARE_LINK = Regex("""https?://[^\s<>()\[\]"'，。；：！？、）】》]+""")

    /**
     * Group 1 is **bold**, group 2 is __bold__, and group 3 is `code`. None of them crosses a line
     * break, and markers with no closing partner stay as literal text.
     */
    private val INLINE = Regex("""\*\*([^*\n]+?)\*\*|__([^_\n]+?)__|`([^`\n]+)`""")

    /** Links in the text by position; bare links inside a markdown link are skipped. */
    private fun linksIn(text: String): List<Link> {
        val found = mutableListOf<Link>()
        // Marks the character positions covered by markdown links, so that the URL inside
        // "[x](url)" is not reported a second time as a bare link.
        val occupied = BooleanArray(text.length)
        MD_LINK.findAll(text).forEach { m ->
            found += Link(m.groupValues[2], m.groupValues[1], m.range.first, m.range.last + 1)
            m.range.forEach { occupied[it] = true }
        }
        BARE_LINK.findAll(text).forEach { m ->
            if (m.range.first < occupied.size && occupied[m.range.first]) return@forEach
            val clean = m.value.trimEnd('.', ',', ';', ':', '!', '?')
            if (clean.length > 8) found += Link(clean, clean, m.range.first, m.range.first + clean.length)
        }
        // Links come back ordered by start position. start and end are positions in the given
        // text.
        return found.sortedBy { it.start }
    }

    /**
     * Same as inlineOf, but without the link positions.
     */
    fun inline(
        text: String,
        bold: FontWeight = FontWeight.SemiBold,
        codeBg: Color = Color.Transparent,
        codeColor: Color = Color.Unspecified,
        linkColor: Color = Color.Unspecified,
    ): AnnotatedString = inlineOf(text, bold, codeBg, codeColor, linkColor).text

    fun inlineOf(
        text: String,
        bold: FontWeight = FontWeight.SemiBold,
        codeBg: Color = Color.Transparent,
        codeColor: Color = Color.Unspecified,
        linkColor: Color = Color.Unspecified,
    ): Inline {
        val links = linksIn(text)
        val styledLinks = mutableListOf<Link>()
        var cursor = 0
        val out = AnnotatedString.Builder().apply {
            for (link in links) {
                // Bold and code markup is applied only to the text between links, so link labels
                // are never parsed for markup.
                if (link.start > cursor) markup(text.substring(cursor, link.start), bold, codeBg, codeColor)
                val begin = length
                withStyle(SpanStyle(
                    color = linkColor,
                    textDecoration = TextDecoration.Underline,
                )) { append(link.label) }
                styledLinks += Link(link.url, link.label, begin, length)
                cursor = link.end
            }
            if (cursor < text.length) markup(text.substring(cursor), bold, codeBg, codeColor)
        }.toAnnotatedString()
        return Inline(out, styledLinks)
    }

    private fun AnnotatedString.Builder.markup(
        text: String, bold: FontWeight, codeBg: Color,
        codeColor: Color,
    ) {
        var pos = 0
        INLINE.findAll(text).forEach { m ->
            if (m.range.first > pos) append(text.substring(pos, m.range.first))
            when {
                m.groups[1] != null -> withStyle(SpanStyle(fontWeight = bold)) { append(m.groups[1]!!.value) }
                m.groups[2] != null -> withStyle(SpanStyle(fontWeight = bold)) { append(m.groups[2]!!.value) }
                else -> withStyle(SpanStyle(
                    color = codeColor,
                    fontFamily = FontFamily.Monospace,
                    background = codeBg,
                )) { append(m.groups[3]!!.value) }
            }
            pos = m.range.last + 1
        }
        if (pos < text.length) append(text.substring(pos))
    }

    /** The first link a reply points at, if any. */
    fun linkOf(raw: String): String? {
        // Reading order is block order first, then row or cell order within a block.
        for (block in parse(raw)) {
            val texts = when (block) {
                is Block.Para -> listOf(block.text)
                is Block.Head -> listOf(block.text)
                is Block.Items -> block.rows
                is Block.Quote -> listOf(block.text)
                is Block.Table -> block.rows.flatten()
                is Block.Code -> emptyList()
                is Block.Card -> emptyList()
                Block.Rule -> emptyList()
            }
            // The result is the URL of the earliest link in the first text that has any link.
            for (line in texts) linksIn(line).firstOrNull()?.let { return it.url }
        }
        return null
    }

    /** Every link a reply carries, deduplicated by target and in reading order. */
    fun sourcesOf(raw: String, max: Int = 6): List<Link> {
        // The first occurrence of each URL is kept, together with its own label. Positions in each
        // Link are relative to the line it was found in.
        val seen = LinkedHashSet<String>()
        val out = mutableListOf<Link>()
        for (block in parse(raw)) {
            val texts = when (block) {
                is Block.Para -> listOf(block.text)
                is Block.Head -> listOf(block.text)
                is Block.Items -> block.rows
                is Block.Quote -> listOf(block.text)
                is Block.Table -> block.rows.flatten()
                is Block.Code -> emptyList()
                is Block.Card -> emptyList()
                Block.Rule -> emptyList()
            }
            for (line in texts) for (link in linksIn(line)) {
                if (seen.add(link.url)) {
                    out += link
                    if (out.size >= max) return out
                }
            }
        }
        return out
    }

    /** The host part of a URL, or the URL itself when none is found. */
    fun hostOf(url: String): String = Regex("""^https?://([^/?#]+)""").find(url)
        ?.groupValues?.getOrNull(1)?.removePrefix("www.")
        ?: url

    /** Flatten markdown to plain text. */
    fun plain(raw: String): String {
        // Ordered lists are renumbered from 1, tables drop empty cells, and each Rule becomes an
        // empty line.
        val blocks = parse(raw)
        val joined = blocks.joinToString("\n") { b ->
            when (b) {
                is Block.Head -> b.text
                is Block.Para -> b.text
                is Block.Items -> b.rows.mapIndexed { i, r -> if (b.ordered) "${i + 1}. $r" else "• " + r }.joinToString("\n")
                is Block.Quote -> b.text
                is Block.Code -> b.text
                is Block.Table -> b.rows.joinToString("\n") { r -> r.filter { it.isNotEmpty() }.joinToString(" | ") }
                is Block.Card -> app.beldevex.data.Card.plainOf(b.spec)
                Block.Rule -> ""
            }
        }
        // Markdown links become their labels first, and then bold and code markers are stripped.
        // Bare URLs are left as they are.
        return INLINE.replace(joined.replace(MD_LINK) { it.groupValues[1] }) {
            it.groups[1]?.value ?: it.groups[2]?.value ?: it.groups[3]?.value ?: ""
        }.trim()
    }
}
