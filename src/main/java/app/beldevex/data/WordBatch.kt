/*
 * Holds one batch of new and due-for-review words handed out together, and derives its counts and
 * a display label from them.
 */
package app.beldevex.data

/**
 * 一组要背/要复习的词。
 *
 * items 是发出去的词（新词 + 到点复习的）。
 */
data class WordBatch(
    val book: Wordbook,
    val items: List<WordItem>,
    /** 新词在词表里的起始下标（0 基） */
    val from: Int = 0,
    /** 下一批新词的起点 */
    val nextPos: Int = 0,
    val reviewCount: Int = 0,
) {
    val total get() = book.count
    /**
     * Found by subtraction: 10 items with reviewCount 3 gives 7 new words.
     */
    val newCount get() = items.size - reviewCount
    fun isEmpty() = items.isEmpty()

    /** 说句人话的进度 */
    val label: String get() = when {
        items.isEmpty() -> book.name
        reviewCount > 0 && newCount > 0 -> "复习 $reviewCount 个 · 新词 $newCount 个"
        reviewCount > 0 -> "复习 $reviewCount 个 · 到点的都在这儿"
        else -> "新词 $newCount 个 · 第 ${from + 1}–${from + newCount} 个 / $total"
    }
}
