/*
 * A record of one study session; its title falls back to a default when book is blank, and its
 * preview joins the en forms of at most three words.
 */
package app.beldevex.data

import app.beldevex.alt.Word

/** 一次学词的记录：学了哪本、进度说明和学过的词。 */
data class WordCard(
    val at: Long,
    val book: String,
    /** 进度说明文字 */
    val label: String,
    val words: List<Word>,
) {
    val count get() = words.size
    val title get() = book.ifBlank { "背单词" }
    val preview get() = words.take(3).joinToString(" · ") { it.en }
}
