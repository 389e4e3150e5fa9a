package app.beldevex.settings

/**
 * Maps a list index to its row's key; the index must be within items.
 */
internal class ItemKeyAt(private val key: (WRow) -> Any?, private val items: List<WRow>) : (Int) -> Any?{
    override fun invoke(it: Int): Any? = key(items[it])
}
