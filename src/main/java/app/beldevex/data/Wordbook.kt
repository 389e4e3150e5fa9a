/*
 * Holds one wordbook's metadata and derives a count label for display.
 */
package app.beldevex.data

/** Per-book metadata of a wordbook. */
data class Wordbook(
    val id: String,
    val name: String,
    val count: Int,         // ≤0 表示词数未知
    val category: String = "",
    val asset: String = "",
    val file: String = "",
    val builtin: Boolean = true
) {
    /**
     * A count of 120 yields "120 个词", while zero or a negative count yields the unknown label.
     */
    val sizeText: String get() = if (count > 0) "$count 个词" else "词数未知"
}
