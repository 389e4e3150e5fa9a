/*
 * Shows the monitored packages as a list and lets the user remove them in bulk or add more. The
 * screen loads the app list once on the IO dispatcher, reads the watched keys from store, and
 * passes both to buildRows, which folds scoped rule keys into one row per package and sorts by
 * weekly minutes. A selecting flag switches row taps from opening an app to toggling membership in
 * selected, and the bottom bar swaps between idle and selecting actions. onRemove writes the
 * reduced set back to store and bumps refreshKey so the watched set is read again.
 */
package app.beldevex.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beldevex.data.InAppTargets
import app.beldevex.data.Store
import app.beldevex.ui.AppAvatar
import app.beldevex.ui.Danger
import app.beldevex.ui.InsetDivider
import app.beldevex.ui.Palette
import app.beldevex.ui.PageBar
import app.beldevex.ui.WxIcon
import app.beldevex.ui.WxIconView
import app.beldevex.ui.fmtDuration
import app.beldevex.ui.hairline
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * "监督的应用". Tap a row to open that app. The bottom bar is "移除 / 添加" at idle
 * and "取消 / 移除 N 个" in the selecting state.
 */
@Composable
fun WatchedAppsScreen(
    store: Store,
    version: Int,
    onBack: () -> Unit,
    onAdd: () -> Unit,
    onPick: (String) -> Unit,
) {
    // Incrementing this counter is how the screen invalidates the remembered watched set after its
    // own writes, since store is not observed here.
    var refreshKey by remember { mutableIntStateOf(0) }
    var selecting by remember { mutableStateOf(false) }
    // Holds row keys, which are package names, so removal works per package rather than per scoped
    // rule.
    var selected by remember { mutableStateOf(emptySet<String>()) }

    var apps by remember { mutableStateOf(emptyList<AppItem>()) }
    var ready by remember { mutableStateOf(false) }
    // Keyed on Unit, so the app list loads once per entry into composition; a later change of
    // version re-reads watched but reuses this apps list.
    LaunchedEffect(Unit) {
        // ready is set only after apps is assigned, so the list never renders against an empty
        // apps list.
        apps = withContext(Dispatchers.IO) { loadWatchedApps() }
        ready = true
    }

    // refreshKey is bumped after an edit to force a re-read of the watched set.
    val watched = remember(refreshKey, version) { store.watched().toSet() }
    // Built once per data change.
    val rows = remember(watched, apps) { buildRows(watched, apps) }

    // Two passes are needed because a row key is a package name while scoped rules are stored
    // under their own keys; selecting one package removes its whole-app key plus every key
    // InAppTargets.allKeysOf returns for it. The refreshKey bump comes after setWatched so the
    // next read sees the new set.
    val onRemove: () -> Unit = {
        // Removing a whole app also clears that app's scoped rules.
        val after = watched.toMutableSet()
        for (pkg in selected) after -= pkg
        for (pkg in selected) after -= InAppTargets.allKeysOf(pkg)
        store.setWatched(after)
        selected = emptySet()
        selecting = false
        refreshKey++
    }

    Column(modifier = Modifier.fillMaxSize()) {
        PageBar(title = "监督的应用", onBack = onBack)

        // Checked before ready, so an empty watched set shows its empty state at once without
        // waiting for the app list.
        if (watched.isEmpty()) {
            EmptyWatched(modifier = Modifier.weight(1f))
        } else if (!ready) {
            // Hold back the real rows until the app list arrives — no labels-then-
            // totals double paint.
            Box(modifier = Modifier.weight(1f).fillMaxWidth())
        } else {
            LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // Keying items by package keeps each row's composition tied to its package when
                // the sort order changes.
                items(rows, key = { it.key }) { row ->
                    WatchedAppRow(row, selecting, selected) { k ->
                        if (selecting) selected = if (k in selected) selected - k else selected + k
                        else onPick(k)
                    }
                }
            }
        }

        // Bottom bar with a hairline top border.
        Column(modifier = Modifier.background(Palette.surface)) {
            // A strip one hairline tall, filled with the stroke colour, draws the border above the
            // buttons.
            Box(modifier = Modifier.fillMaxWidth().height(hairline()).background(Palette.stroke))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .height(50.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Each branch splits the bar into two cells of equal weight.
                if (selecting) {
                    // Cancel leaves the watched set untouched and drops any marks.
                    BarCell("取消", Palette.text, Modifier.weight(1f)) {
                        selecting = false
                        selected = emptySet()
                    }
                    // With nothing marked the remove cell is faint and disabled, so onRemove never
                    // runs on an empty selection; with three marked it reads "移除 3 个".
                    val n = selected.size
                    BarCell(
                        if (n == 0) "移除" else "移除 $n 个",
                        if (n == 0) Palette.faint else Danger.text,
                        Modifier.weight(1f),
                        enabled = n > 0,
                        onClick = onRemove,
                    )
                } else {
                    // Entering selecting mode is blocked while nothing is watched.
                    BarCell(
                        "移除",
                        if (watched.isEmpty()) Palette.faint else Palette.text,
                        Modifier.weight(1f),
                        enabled = watched.isNotEmpty(),
                        onClick = { selecting = true },
                    )
                    BarCell("添加", Palette.accent, Modifier.weight(1f), enabled = true, onClick = onAdd)
                }
            }
        }
    }
}

@Composable
fun BarCell(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // A disabled cell ignores taps but still draws its text in the given colour, so callers pass a
    // faint colour for disabled cells themselves.
    Box(
        modifier = modifier.fillMaxHeight()
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = color, fontSize = 17.sp)
    }
}

/**
 * Build the flat row list: one row per monitored package, sorted by this week's
 * usage (most first), then by label.
 */
private fun buildRows(watched: Set<String>, apps: List<AppItem>): List<WRow> {
    // scoped rules per package, in first-seen order
    val scoped = LinkedHashMap<String, MutableList<String>>()
    // Walks every known scoped target and groups the labels of watched ones under their package;
    // LinkedHashMap keeps the label order stable for the subtitle.
    for (t in InAppTargets.all) {
        if (InAppTargets.keyOf(t) in watched) scoped.getOrPut(t.pkg) { mutableListOf() }.add(t.label)
    }
    // Whole-app keys are the unscoped ones, and the set union means a package watched both wholly
    // and by rule still yields one row.
    val wholeApps = watched.filter { !InAppTargets.isScoped(it) }.toSet()
    val packages = wholeApps + scoped.keys
    // Rows end up ordered by minutes, highest first, with ties broken by label, so two unused apps
    // sort alphabetically.
    return packages.map { pkg ->
        val item = apps.firstOrNull { it.pkg == pkg }
        val labels = scoped[pkg]
        WRow(
            key = pkg,
            label = item?.label ?: appNameOf(pkg),
            // Packages carrying scoped rules list the rules; the others show this
            // week's total usage.
            sub = when {
                // Rule labels take precedence over usage text, so a package with scoped rules
                // never shows its weekly time.
                labels != null -> labels.joinToString("、")
                // No loaded entry means an empty subtitle, which WatchedAppRow then omits.
                item == null -> ""
                // Any positive count is formatted; zero minutes falls through to the
                // not-yet-opened text.
                item.minutes > 0 -> "本周 ${fmtDuration(item.minutes)}"
                else -> "本周还没打开"
            },
            minutes = item?.minutes ?: 0L,
        )
    }.sortedWith(compareByDescending<WRow> { it.minutes }.thenBy { it.label })
}

/*
 * Same shape as QRow: key, label, subtitle, minutes.
 */
private data class WRow(val key: String, val label: String, val sub: String, val minutes: Long)

// Loads the same app list as the app picker.
private suspend fun loadWatchedApps(): List<AppItem> = loadApps()

/**
 * Draws one watched-app row. In selecting mode a tap toggles the row's key through onClick
 * instead of opening the app.
 */
@Composable
private fun WatchedAppRow(row: WRow, removing: Boolean, marked: Set<String>, onClick: (String) -> Unit) {
    /**
     * The whole row is the tap target, and the start padding shrinks from 16dp to 12dp in removing
     * mode.
     */
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Palette.surface)
            .clickable { onClick(row.key) }
            .padding(start = if (removing) 12.dp else 16.dp, end = 16.dp)
            .padding(vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (removing) {
            // The checkbox calls the same onClick as the row, so tapping either one toggles the
            // same key.
            Checkbox(
                checked = marked.contains(row.key),
                onCheckedChange = { onClick(row.key) }, colors = CheckboxDefaults.colors(
                    checkedColor = Palette.warn,
                    uncheckedColor = Palette.stroke, checkmarkColor = Color.White
                )
            )
        }
        AppAvatar(row.key, row.label, 44.dp)
        Column(
            Modifier
                .weight(1f)
                .padding(start = 11.dp)
        ) {
            Text(row.label, color = Palette.text, fontSize = 16.sp, maxLines = 1)
            if (row.sub.isNotEmpty()) Text(
                row.sub,
                color = Palette.muted,
                fontSize = 13.sp, overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
    /**
     * The idle inset of 71dp is the 16dp start padding plus the 44dp avatar plus the 11dp text
     * gap, so the divider begins under the label.
     */
    InsetDivider(if (removing) 123.dp else 71.dp)
}

/* The empty state. */
@Composable
private fun EmptyWatched(modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so a weight passed in lets the empty state fill the space
    // the list would take.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 40.dp, vertical = 96.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(modifier = Modifier.size(56.dp), contentAlignment = Alignment.Center) {
            WxIconView(WxIcon.SHIELD, Palette.faint, size = 52.dp)
        }
        Text(
            "还没有监督的应用",
            modifier = Modifier.padding(top = 16.dp),
            color = Palette.text,
            fontSize = 16.sp,
        )
        Text(
            "加上之后，每次打开会先被拦一下，让你想清楚是不是真要进去。",
            modifier = Modifier.padding(top = 8.dp),
            color = Palette.muted,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            lineHeight = 20.sp,
        )
    }
}
