package app.beldevex.poem

class PoemListContentType(
    contentType: (Poem) -> Any?,
    indexed: List<IndexedValue<Poem>>
) : ((Int) -> Any?) {

    val contentType = contentType
    val indexed = indexed

    /**
     * Looks up the poem at position i, then asks contentType for its type.
     */
    override fun invoke(i: Int): Any? {
        return contentType(indexed[i].value)
    }

}
