package app.beldevex.log

class ChatItemKey(private val list: List<Chat>) : (Int) -> Any {
    /**
     * A stable key lets a row keep its state when the list reorders.
     */
    override fun invoke(index: Int): Any = list[index].key
}
