/*
 * One word handed out in a batch, marked as new or review.
 */
package app.beldevex.data

import app.beldevex.alt.Word

data class WordItem(
    val word: Word,
    val review: Boolean,
    /** 当前复习步数 */
    val step: Int = 0,
)
