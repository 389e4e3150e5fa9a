package app.beldevex.log

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import app.beldevex.ui.InsetDivider

class ChatListItem(
    private val list: List<Chat>,
    private val marks: Map<String, Pair<*, *>>,
    private val onOpen: (Chat) -> Unit,
    private val shown: List<Chat>,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        val c = list[index]
        // Marks are looked up by title, not key, so chats sharing a title share a mark.
        val mark = marks[c.title]
        ChatRow(c,
            mark,
            {
                onOpen(c)
            })
        // The divider count follows shown, not list: with 3 shown chats, only rows 0 and 1 get
        // one.
        if (index < shown.size - 1) InsetDivider(67.dp)
    }
}
