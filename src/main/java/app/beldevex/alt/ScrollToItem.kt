/*
 * Jumps the list straight to an item, with no animated scrolling.
 */
package app.beldevex.alt

import androidx.compose.foundation.lazy.LazyListState

/**
 * 把列表滚到第 [index] 项。
 */
suspend fun scrollToItem(state: LazyListState, index: Int) {
    state.scrollToItem(index)
}
