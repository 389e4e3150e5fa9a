package app.beldevex.settings

/**
 * Maps a list index to its row's content type; out-of-range indices throw.
 */
internal class ContentTypeAt(
    private val contentType: (@ParameterName(name = "it") WRow) -> Any?,
    private val items: List<WRow>,
) : (@ParameterName(name = "index") Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
