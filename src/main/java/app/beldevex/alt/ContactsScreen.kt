/*
 * Renders the actions list screen: five fixed entry rows followed by the store's action groups,
 * each with a header and its actions, plus a search mode and a side index for jumping to groups.
 * Store reads are remembered against `version` and a local `refreshTick`, and `refreshTick` is
 * bumped after a delete so the lists are read again. The flat `rows` list drives both the
 * `LazyColumn` and the side index, so list positions and index targets match. Long-pressing a
 * custom action opens a dialog that deletes it from the store.
 */
package app.beldevex.alt

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.beldevex.data.Store
import app.beldevex.poem.normAction
import app.beldevex.ui.AddItem
import app.beldevex.ui.BarSearchBar
import app.beldevex.ui.BottomNote
import app.beldevex.ui.Chevron
import app.beldevex.ui.GroupGap
import app.beldevex.ui.GroupHeader
import app.beldevex.ui.InsetDivider
import app.beldevex.ui.NoResult
import app.beldevex.ui.PageActions
import app.beldevex.ui.PageBar
import app.beldevex.ui.Palette
import app.beldevex.ui.WxIcon
import app.beldevex.ui.WxIconView
import app.beldevex.ui.groupColor

import kotlinx.coroutines.launch

/**
 * Tile colours for the fixed rows at the top of the list.
 */
private val ADD_COLOR = Color(0xFFFA9D3B)
private val PICK_COLOR = Color(0xFF4A79D9)
private val TAG_COLOR = Color(0xFF34A853)
private val ASSIST_COLOR = Color(0xFF3D7EFF)
private val QUIET_COLOR = Color(0xFF6B7A99)

@Composable
fun ContactsScreen(
    store: Store,
    version: Int,
    onWatched: () -> Unit = {},
    onTags: () -> Unit = {},
    onQuiet: () -> Unit = {},
    onOpen: (label: String) -> Unit = {},
    onNew: () -> Unit = {},
    onAssistant: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Incremented after a custom action is deleted, so every store-backed `remember` below is
    // recomputed even when `version` has not changed.
    var refreshTick by remember { mutableIntStateOf(0) }
    // When non-null, the delete dialog at the bottom of the screen is shown for this spec.
    var longPressTarget by remember { mutableStateOf<AltSpec?>(null) }
    val customActions = remember(refreshTick, version) { store.customActions() }
    val groups = remember(refreshTick, version) {
        AltActions.groupedWith(
            customActions,
            store.groupNames(),
            store.groupOrder(),
            store.hiddenGroups(),
            store.hiddenActions(),
        )
    }
    // Today's logs counted by normalised action name, such as mapping a name to 3. `ActRow` looks
    // this up by the raw `spec.label`, so a label only gets a count if it equals its normalised
    // form.
    val todayCount = remember(refreshTick, version) {
        store.altLogsToday().groupBy { normAction(it.action) }.mapValues { it.value.size }
    }

    // Five fixed rows come first, then a `Space` and a `Header` for each group, then that group's
    // actions. For example, groups holding 3 and 1 actions give 5 + 2 + 3 + 2 + 1 = 13 rows. An
    // action is flagged custom when `AltActions.of` does not return that same instance, because
    // `!==` compares identity.
    val baseRows = remember(groups) {
        buildList {
            add(CRow.AddAction); add(CRow.PickApps); add(CRow.QuietApps)
            add(CRow.Tags); add(CRow.Assistant)
            for (g in groups) {
                add(CRow.Space)
                add(CRow.Header(g.origin, g.name))
                for (a in g.items) add(CRow.Act(a, AltActions.of(a.label) !== a))
            }
        }
    }
    var searchMode by remember { mutableStateOf(false) }
    var search by remember { mutableStateOf("") }

    // The full list is used unless search mode is on and the trimmed query is non-empty. Matches
    // are case-insensitive substring hits on labels from every group, flattened under a single
    // header. With no hits the list is empty, which the `NoResult` check relies on.
    val rows = remember(search, searchMode, baseRows, groups) {
        val q = search.trim()
        if (!searchMode || q.isEmpty()) baseRows else {
            val items = groups.flatMap { it.items }.filter { it.label.contains(q, ignoreCase = true) }
            if (items.isEmpty()) emptyList() else buildList {
                // "#"-prefixed keys mark headers that are left out of the side index
                add(CRow.Space); add(CRow.Header("#hit", "搜索结果"))
                for (a in items) add(CRow.Act(a, AltActions.of(a.label) !== a))
            }
        }
    }
    // Maps each indexable header title to its row position. `toMap` keeps insertion order, so
    // index letters follow list order, and a repeated title keeps only its last position. Search
    // results never show the index, because their only header key starts with "#".
    val realIdx = remember(rows) {
        rows.withIndex().mapNotNull { (i, r) ->
            if (r is CRow.Header && !r.key.startsWith("#")) r.title to i else null
        }.toMap()
    }
    val showIdx = realIdx.size >= 3
    // The wider end padding keeps row content clear of the side index column.
    val idxPad = if (showIdx) 28.dp else 16.dp
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    Box(modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            if (searchMode) {
                // Closing also clears the query, so reopening search starts from the full list.
                BarSearchBar(query = search, onQuery = { search = it },
                    onClose = { searchMode = false; search = "" }, hint = "搜索要做的事")
            } else {
                PageBar("做什么") {
                    PageActions(onSearch = { searchMode = true }, addItems = listOf(
                        AddItem(WxIcon.PLUS, "新的行动", onClick = { onNew() }),
                        AddItem(WxIcon.SHIELD, "监督新的应用", onClick = { onWatched() }),
                    ))
                }
            }
            // `rows` can only be empty in the search branch, so this shows only when a non-blank
            // query has no hits.
            if (searchMode && rows.isEmpty() && search.isNotBlank()) {
                NoResult("没找到「$search」")
            }
            // `weight(1f)` makes the list fill the height left below the bar or search bar.
            LazyColumn(Modifier.fillMaxWidth().weight(1f), state = listState) {
                // Keys must be unique among the items. Spacers repeat, so their key uses the row
                // index. Action keys include the custom flag as well as the label.
                items(
                    rows.size,
                    key = { i -> when (val r = rows[i]) {
                        is CRow.Header -> "h-${r.key}"; is CRow.Act -> "a-${r.custom}-${r.spec.label}"
                        CRow.AddAction -> "add"; CRow.PickApps -> "pick"; CRow.QuietApps -> "quiet"
                        CRow.Tags -> "tags"; CRow.Assistant -> "assist"; CRow.Space -> "s$i"
                    } },
                ) { i ->
                    when (val row = rows[i]) {
                        // The assistant row is the last fixed row, so it draws no divider beneath
                        // it.
                        CRow.Assistant -> FixedBlock(hasNext = false) { FixedRow("AI助理", ASSIST_COLOR, WxIcon.SPARK, idxPad) { onAssistant() } }
                        CRow.AddAction -> FixedBlock(hasNext = true) { FixedRow("新的行动", ADD_COLOR, WxIcon.PLUS, idxPad) { onNew() } }
                        CRow.PickApps -> FixedBlock(hasNext = true) { FixedRow("监督的应用", PICK_COLOR, WxIcon.SHIELD, idxPad) { onWatched() } }
                        CRow.QuietApps -> FixedBlock(hasNext = true) { FixedRow("免提醒的应用", QUIET_COLOR, WxIcon.BELL_OFF, idxPad) { onQuiet() } }
                        CRow.Tags -> FixedBlock(hasNext = true) { FixedRow("标签", TAG_COLOR, WxIcon.GRID, idxPad) { onTags() } }
                        CRow.Space -> GroupGap()
                        is CRow.Header -> GroupHeader(row.title)
                        is CRow.Act -> {
                            // A missing entry becomes 0, which hides the "today" suffix.
                            val count = todayCount[row.spec.label] ?: 0
                            Column {
                                ActRow(
                                    row.spec, count, idxPad,
                                    onClick = { onOpen(row.spec.label) },
                                    onLongClick = if (row.custom) { { longPressTarget = row.spec } } else null,
                                )
                                // The inset divider separates consecutive actions of the same
                                // group. The last action before a gap or the list end gets none.
                                val next = rows.getOrNull(i + 1)
                                if (next is CRow.Act && next.spec.group == row.spec.group) InsetDivider(68.dp)
                            }
                        }
                    }
                }
                // Added after all `rows`, so the positions stored in `realIdx` still match list
                // positions.
                item { BottomNote("最近发生的事会显示在「记录」。点做到/跳过，AI 才越来越准。") }
            }
        }

        // Side index: tapping a letter jumps to that group's header
        if (showIdx) {
            // Centred on the right edge, with top and bottom padding so it stays clear of the bar
            // region.
            Column(
                Modifier.align(Alignment.CenterEnd).padding(end = 3.dp, top = 60.dp, bottom = 60.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Each entry shows the first character of the group title and scrolls instantly,
                // without animation, to that header's row.
                for ((name, idx) in realIdx) {
                    Box(
                        Modifier.width(20.dp).height(26.dp).clickable { scope.launch { listState.scrollToItem(idx) } },
                        contentAlignment = Alignment.Center,
                    ) { Text(name.take(1), color = Palette.quiet, fontSize = 11.sp) }
                }
            }
        }
    }

    // Confirming removes the action from the store, then bumps `refreshTick` so the groups, custom
    // actions and counts are read again before the dialog closes.
    longPressTarget?.let { spec ->
        AlertDialog(
            onDismissRequest = { longPressTarget = null },
            confirmButton = {
                TextButton(onClick = { store.removeCustomAction(spec.label); refreshTick++; longPressTarget = null }) {
                    Text("删除", color = Color(0xFFFA5151), fontSize = 15.sp)
                }
            },
            dismissButton = { TextButton(onClick = { longPressTarget = null }) { Text("取消", color = Palette.muted, fontSize = 15.sp) } },
            title = { Text("删掉「${spec.label}」？", color = Palette.text, fontSize = 17.sp) },
            text = { Text("已标记的记录不会删除，动作和它的步骤一起删掉。", color = Palette.muted, fontSize = 14.sp) },
            containerColor = Palette.surface,
        )
    }
}

/**
 * Wraps a fixed row and adds a divider inset 68dp, matching the 16dp start padding plus the 40dp
 * tile and 12dp gap.
 */
@Composable
private fun FixedBlock(hasNext: Boolean, row: @Composable () -> Unit) {
    Column {
        row()
        if (hasNext) InsetDivider(68.dp)
    }
}

/**
 * Builds a tappable row from a coloured 40dp rounded tile with a white icon, a title that takes
 * the free width, and a chevron. `endPad` follows the side index visibility.
 */
@Composable
private fun FixedRow(title: String, color: Color, icon: WxIcon, endPad: Dp, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(Palette.surface).clickable { onClick() }
            .padding(start = 16.dp, top = 9.dp, end = endPad, bottom = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(40.dp).background(color, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center,
        ) { WxIconView(icon, Color.White, size = 22.dp) }
        Spacer(Modifier.width(12.dp))
        Text(title, color = Palette.text, fontSize = 17.sp, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(8.dp))
        Chevron()
    }
}

/**
 * Mirrors `FixedRow` for an action, except that the tile colour comes from the action's group and
 * there is no chevron. `combinedClickable` accepts a null `onLongClick` and then handles taps
 * only.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ActRow(
    spec: AltSpec,
    todayCount: Int,
    endPad: Dp,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
) {
    Row(
        Modifier.fillMaxWidth().background(Palette.surface)
            .combinedClickable(onLongClick = onLongClick, onClick = onClick)
            .padding(start = 16.dp, top = 9.dp, end = endPad, bottom = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(40.dp).background(groupColor(spec.group), RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center,
        ) { WxIconView(spec.icon, Color.White, size = 22.dp) }
        Spacer(Modifier.width(12.dp))
        Text(spec.label, color = Palette.text, fontSize = 17.sp, modifier = Modifier.weight(1f))
        // The count suffix appears only when the action was logged at least once today.
        if (todayCount > 0) Text("今天 $todayCount 次", color = Palette.faint, fontSize = 13.sp)
    }
}
