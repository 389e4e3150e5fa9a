package app.beldevex.poem

/**
 * Gives every list item the same null content type.
 */
object PoemListNullContentType : ((Int) -> Any?) {
    override fun invoke(p1: Int): Any? = null
}
