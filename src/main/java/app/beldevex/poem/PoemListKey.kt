package app.beldevex.poem

class PoemListKey(key: (Poem) -> Any, indexed: List<IndexedValue<Poem>>) : (Int) -> Any {

    val key = key
    val indexed = indexed

    /**
     * Position i must lie within indexed; the key comes from that poem.
     */
    override fun invoke(i: Int): Any {
        return key(indexed[i].value)
    }

}
