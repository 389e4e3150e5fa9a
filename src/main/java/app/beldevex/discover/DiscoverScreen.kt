/*
 * Renders the Discover tab by rebuilding the circle feed from the store, counting the moments that
 * were active today, and showing that count on a single cell that opens the action circle. The top
 * bar gives search and an add menu that routes to the watched-app and record callbacks.
 */
package app.beldevex.discover

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.beldevex.circle.ActionMoment
import app.beldevex.circle.AppMoment
import app.beldevex.circle.CircleFeed
import app.beldevex.circle.DayMoment
import app.beldevex.data.Store
import app.beldevex.ui.AddItem
import app.beldevex.ui.Cell
import app.beldevex.ui.CellIcon
import app.beldevex.ui.Group
import app.beldevex.ui.GroupGap
import app.beldevex.ui.PageActions
import app.beldevex.ui.PageBar
import app.beldevex.ui.WxIcon
import app.beldevex.ui.dayStartOfMillis

/**
 * Discover tab: a single entry into the action circle, showing how many
 * moments were updated today.
 */
@Composable
fun DiscoverScreen(
    store: Store,
    version: Int,
    onCircle: () -> Unit,
    onCircleSearch: () -> Unit,
    onWatched: () -> Unit,
    onDo: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on version, so the feed is rebuilt only when the caller changes version; store changes
    // without a version change are not picked up here.
    val moments = remember(version) { CircleFeed.build(store) }
    // Has no key, so it is taken once at first composition; if the screen stays shown past
    // midnight, app moments are still compared against that earlier day start.
    val dayStart = remember { dayStartOfMillis(System.currentTimeMillis()) }
    val todayCount = remember(moments) {
        moments.count {
            // The when is used as a value with no else branch, so these three types must cover
            // every moment; each type decides "today" in its own way.
            when (it) {
                is DayMoment -> it.isToday
                is ActionMoment -> it.todayCount > 0
                is AppMoment -> it.lastAt >= dayStart
            }
        }
    }

    Column(modifier = modifier.fillMaxSize()) {
        PageBar(
            title = "发现",
            right = {
                PageActions(
                    onSearch = onCircleSearch,
                    addItems = listOf(
                        AddItem(WxIcon.SHIELD, "监督新的应用", { onWatched() }),
                        AddItem(WxIcon.GRID, "去记一条", { onDo() }),
                    ),
                )
            },
        )
        // Only the content below the bar scrolls, so the bar stays fixed.
        Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
            GroupGap()

            Group {
                // A count of 3 shows "今天更新了 3 条", and zero shows the no-updates text.
                Cell(
                    title = "行动圈",
                    subtitle = if (todayCount > 0) "今天更新了 $todayCount 条" else "今天还没有新的",
                    chevron = true,
                    icon = { CellIcon(WxIcon.CIRCLE) },
                    onClick = onCircle,
                )
            }

            Spacer(Modifier.height(24.dp))
        }
    }
}
