/*
 * Shows the apps exempt from reminders, lets the user mark some of them for removal, and passes
 * adding off to the caller. The quiet set is read from Store and filtered against the watched set.
 * Installed-app details load once on the IO dispatcher and are joined in to build sorted rows.
 * Store reads are remembered and keyed on the caller's version and a local tick, which goes up
 * after each removal write. Removing mode and the marked set are local state, and the bottom bar
 * swaps its buttons between browse and remove modes.
 */
package app.beldevex.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import app.beldevex.ui.PageBar
import app.beldevex.ui.Palette
import app.beldevex.ui.WxIcon
import app.beldevex.ui.WxIconView
import app.beldevex.ui.fmtDuration
import app.beldevex.ui.hairline
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 免提醒应用的名单页　可移除或跳去添加
 */
@Composable
fun QuietAppsScreen(
    store: Store,
    version: Int,
    onBack: () -> Unit,
    onAdd: () -> Unit,
) {
    // Bumped only after setQuietApps, so the remembered watched and quiet values are read from the
    // store again; without it they would stay stale until the caller's version changes.
    var tick by remember { mutableIntStateOf(0) }
    // 移除编辑态与勾选的包名
    var removing by remember { mutableStateOf(false) }
    // Package names chosen while removing; the row click and the checkbox both toggle it, and both
    // cancel and confirm clear it.
    var marked by remember { mutableStateOf(setOf<String>()) }
    // 应用列表在 IO 线程异步取
    var apps by remember { mutableStateOf<List<AppItem>>(emptyList()) }
    var ready by remember { mutableStateOf(false) }
    // Keyed on Unit, so loadApps runs once while this screen stays in composition; ready is set
    // only after apps has been assigned.
    LaunchedEffect(Unit) {
        apps = withContext(Dispatchers.IO) { loadApps() }
        ready = true
    }

    // Read again whenever tick or version changes, and also used as a key for quiet below.
    val watched = remember(tick, version) { store.watched() }
    // 已在屏蔽名单的不算免提醒
    val quiet = remember(version, tick, watched) {
        // A quiet package is dropped if it is itself watched or if isHostWatched returns true for
        // it. For example, quiet {a, b, c} with watched {b} gives {a, c}, if isHostWatched is
        // false for a and c.
        store.quietApps().filter {
            it !in watched && !InAppTargets.isHostWatched(it, watched)
        }.toSet()
    }
    // Joins each quiet package to its loaded app by pkg. Until apps arrive, every row falls back
    // to appNameOf with an empty subtitle. Rows sort by minutes, highest first, then by label: (X,
    // 30), (Y, 0), (A, 0) becomes X, A, Y.
    val rows = remember(quiet, apps) {
        quiet.map { p ->
            val a = apps.firstOrNull { it.pkg == p }
            val name = a?.label ?: appNameOf(p)
            // An empty subtitle means no loaded app matched, and the second text line is then left
            // out.
            val sub = when {
                a == null -> ""
                a.minutes > 0 -> "本周 ${fmtDuration(a.minutes)}"
                else -> "本周还没打开"
            }
            // Unmatched packages get 0 minutes, so they sort together with apps not opened this
            // week.
            QRow(p, name, sub, a?.minutes ?: 0)
        }.sortedWith(compareByDescending<QRow> { it.minutes }.thenBy { it.label })
    }

    Column(Modifier.fillMaxSize()) {
        PageBar("免提醒的应用", onBack)

        // Emptiness comes from the store and is checked before ready, so the empty state can show
        // while apps are still loading.
        if (quiet.isEmpty()) {
            EmptyQuiet(Modifier.weight(1f))
        } else if (!ready) {
            // 应用列表未就绪时先空着
            Box(Modifier.weight(1f).fillMaxWidth())
        } else {
            // weight(1f) lets the list fill the space above the bottom bar, which keeps its
            // natural height.
            LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                item {
                    Text(
                        text = "这些应用连着用多久都不发提醒。拦截不受影响，仍按「监督的应用」执行。",
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                        color = Palette.muted,
                        fontSize = 13.sp,
                        lineHeight = 19.sp,
                    )
                }
                // Package names serve as item keys; they are unique because rows are built from a
                // Set.
                items(rows, key = { it.key }) { row ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .background(Palette.surface)
                            .clickable {
                                // Outside removing mode a row click does nothing.
                                if (removing) {
                                    marked = if (row.key in marked) marked - row.key else marked + row.key
                                }
                            }
                            .padding(
                                start = if (removing) 12.dp else 16.dp,
                                end = 16.dp,
                                top = 9.dp,
                                bottom = 9.dp,
                            ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // 编辑态才出复选框　常态不占位
                        if (removing) {
                            // Toggles the same way as the row click, so tapping either one flips
                            // the mark.
                            Checkbox(
                                checked = row.key in marked,
                                onCheckedChange = {
                                    marked = if (row.key in marked) marked - row.key
                                    else marked + row.key
                                },
                                colors = CheckboxDefaults.colors(
                                    checkedColor = Palette.warn,
                                    uncheckedColor = Palette.stroke,
                                    checkmarkColor = Color.White,
                                ),
                            )
                        }
                        AppAvatar(row.key, row.label, 44.dp)
                        Column(
                            Modifier
                                .weight(1f)
                                .padding(start = 11.dp),
                        ) {
                            Text(
                                row.label, color = Palette.text, fontSize = 16.sp,
                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                            )
                            // Hidden when the subtitle is empty, so the row shows the label alone.
                            if (row.sub.isNotEmpty()) Text(
                                row.sub, color = Palette.muted, fontSize = 13.sp,
                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // 非编辑态行尾显示免提醒图标
                        if (!removing) {
                            WxIconView(
                                WxIcon.BELL_OFF,
                                Palette.faint,
                                size = 16.dp,
                            )
                        }
                    }
                    // 编辑态多出复选框　分隔线左距跟着加大
                    InsetDivider(if (removing) 123.dp else 71.dp)
                }
            }
        }

        // 底部操作条
        Column(Modifier.background(Palette.surface)) {
            // One-hairline top border in the stroke color that separates the bar from the content.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(hairline())
                    .background(Palette.stroke),
            )
            Row(
                Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .height(50.dp),
            ) {
                if (removing) {
                    BarCell("取消", Palette.text, Modifier.weight(1f)) {
                        removing = false; marked = emptySet()
                    }
                    // The label carries the count, for example "移除 2 个" when two rows are marked.
                    // The fourth argument is marked.isNotEmpty(), and the color is faint while
                    // nothing is marked.
                    BarCell(
                        if (marked.isEmpty()) "移除" else "移除 ${marked.size} 个",
                        if (marked.isEmpty()) Palette.faint else Danger.text,
                        Modifier.weight(1f), marked.isNotEmpty(),
                    ) {
                        // Subtracts the marked set from a fresh store.quietApps() read, not from
                        // the filtered quiet set, so entries hidden because they are watched stay
                        // stored. The tick bump then makes the screen read the store again.
                        store.setQuietApps(store.quietApps() - marked)
                        marked = emptySet(); removing = false; tick++
                    }
                } else {
                    // Passes quiet.isNotEmpty() as its fourth argument and turns faint when there
                    // is nothing to remove.
                    BarCell(
                        "移除",
                        if (quiet.isEmpty()) Palette.faint else Palette.text,
                        Modifier.weight(1f), quiet.isNotEmpty(),
                    ) { removing = true }
                    // Adding happens elsewhere through the caller's callback.
                    BarCell("添加", Palette.accent, Modifier.weight(1f)) { onAdd() }
                }
            }
        }
    }
}

/*
 * Value-equal row of key, label, subtitle and minutes, visible only here.
 */
private data class QRow(val key: String, val label: String, val sub: String, val minutes: Long)

/**
 * Centered placeholder for an empty quiet list. It takes the caller's modifier so the parent's
 * weight(1f) applies before the local width and padding.
 */
@Composable
private fun EmptyQuiet(modifier: Modifier = Modifier) {
    Column(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 40.dp, vertical = 96.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The 52dp icon sits centered in a 56dp box.
        Box(Modifier.size(56.dp), contentAlignment = Alignment.Center) {
            WxIconView(WxIcon.BELL_OFF, Palette.faint, size = 52.dp)
        }
        Text(
            "还没有免提醒的应用", color = Palette.text, fontSize = 16.sp,
            modifier = Modifier.padding(top = 16.dp),
        )
        Text(
            "加上之后，这些应用连着用多久都不发提醒通知。拦截仍按「监督的应用」执行。",
            color = Palette.muted, fontSize = 13.sp, textAlign = TextAlign.Center,
            lineHeight = 20.sp, modifier = Modifier.padding(top = 8.dp),
        )
    }
}
