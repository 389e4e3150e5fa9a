/*
 * Shows a searchable, checkable list of launchable apps and adds the chosen ones to either the
 * watched list or the quiet list kept by Store. loadApps gathers launcher apps off the main thread
 * and ranks them by the foreground minutes that usageMinutes sums over the past seven days. The
 * screen drops apps already in the target list, then narrows the rest by search. Picks live only
 * in composable state until the primary action writes them to Store and calls onBack. appNameOf
 * separately resolves one package's label, falling back to the package name.
 */
package app.beldevex.settings

import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beldevex.AppContextHolder
import app.beldevex.data.InAppTargets
import app.beldevex.data.Store
import app.beldevex.ui.AppAvatar
import app.beldevex.ui.GroupGap
import app.beldevex.ui.GroupHeader
import app.beldevex.ui.InsetDivider
import app.beldevex.ui.NoResult
import app.beldevex.ui.Palette
import app.beldevex.ui.PageBar
import app.beldevex.ui.PrimaryAction
import app.beldevex.ui.fmtDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun AppPickerScreen(
    store: Store,
    version: Int,
    quietMode: Boolean = false,
    onBack: () -> Unit,
    onOpenAccessibility: () -> Unit,
) {
    // Search text is plain composable state, so it resets whenever the screen leaves composition.
    var search by remember { mutableStateOf("") }
    var loaded by remember { mutableStateOf<List<AppItem>>(emptyList()) }
    var ready by remember { mutableStateOf(false) }
    // Keyed on version: when version changes, the selection is cleared and the watched and quiet
    // snapshots below are reread from store.
    var picked by remember(version) { mutableStateOf<Set<String>>(emptySet()) }
    val watched = remember(version) { store.watched().toSet() }
    val quiet = remember(version) { store.quietApps() }

    // Keyed on Unit, so the list loads once per entry into composition, not on version changes;
    // ready stays false until then, which keeps the empty message hidden while loading.
    LaunchedEffect(Unit) {
        loaded = withContext(Dispatchers.IO) { loadApps() }
        ready = true
    }
    // An app is hidden if it is already watched, if InAppTargets reports it as a host with watched
    // targets, or, in quiet mode, if it is already quiet.
    val candidates = loaded.filter {
        it.pkg !in watched && !InAppTargets.isHostWatched(it.pkg, watched) && (!quietMode || it.pkg !in quiet)
    }
    // Matching is a case-insensitive substring test on the label only; the package name is not
    // searched.
    val shown = candidates.filter { search.isEmpty() || it.label.contains(search, ignoreCase = true) }

    Column(modifier = Modifier.fillMaxSize()) {
        PageBar(
            title = if (quietMode) "添加免提醒的应用" else "添加应用",
            onBack = onBack,
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .background(Palette.surface, RoundedCornerShape(6.dp))
                .padding(horizontal = 12.dp, vertical = 9.dp),
        ) {
            if (search.isEmpty()) Text("搜索应用", color = Palette.faint, fontSize = 15.sp)
            BasicTextField(
                value = search,
                onValueChange = { search = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = Palette.text, fontSize = 15.sp),
                cursorBrush = SolidColor(Palette.accent),
            )
        }

        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // The empty message prefers the search case over quiet mode, so a failed search in
            // quiet mode still names the search text.
            if (ready && shown.isEmpty()) {
                item {
                    NoResult(
                        when {
                            search.isNotEmpty() -> "没找到「$search」"
                            quietMode -> "没有可免提醒的应用了"
                            else -> "手机上的应用都在名单里了"
                        },
                    )
                }
            }
            item {
                GroupGap()
                GroupHeader(if (search.isEmpty()) "全部应用" else "搜索结果")
            }
            // Package names are unique here because loadApps removes duplicates, so they serve as
            // stable row keys.
            items(shown, key = { it.pkg }) { app ->
                val on = app.pkg in picked
                // Apps with zero minutes get no subtitle line at all.
                val sub = if (app.minutes > 0) "本周 ${fmtDuration(app.minutes)}" else ""
                // The lambda captures on, so it is rebuilt when the check state flips; a checked
                // row removes its package, an unchecked one adds it.
                val toggle = remember(on, app) {
                    { picked = if (on) picked - app.pkg else picked + app.pkg }
                }
                Column(modifier = Modifier.background(Palette.surface)) {
                    PickRow(app.pkg, app.label, sub, on, toggle)
                    InsetDivider(63.dp)
                }
            }
            item { Spacer(Modifier.padding(bottom = 12.dp)) }
        }

        Column(
            modifier = Modifier
                .background(Palette.bg)
                .padding(horizontal = 16.dp, vertical = 10.dp),
        ) {
            val label = when {
                picked.isNotEmpty() -> "添加 ${picked.size} 个"
                quietMode -> "选几个不提醒的"
                else -> "选几个要监督的"
            }
            PrimaryAction(
                text = label,
                enabled = picked.isNotEmpty(),
                onClick = {
                    if (quietMode) {
                        // Set union, so packages already quiet are not duplicated.
                        store.setQuietApps(quiet + picked)
                    } else {
                        // A host package is swapped for InAppTargets.defaultsOf(host) and is kept
                        // only if that set contains it; picking a host plus plain app X writes the
                        // host defaults together with X.
                        val expanded = picked
                            .flatMap { if (InAppTargets.isHost(it)) InAppTargets.defaultsOf(it) else setOf(it) }
                            .toSet()
                        // Merges into the snapshot taken for the current version rather than
                        // rereading store at click time.
                        store.setWatched(watched + expanded)
                    }
                    onBack()
                },
            )
            TextButton(onClick = onOpenAccessibility, modifier = Modifier.fillMaxWidth()) {
                Text(text = "没看到想拦的应用？去系统设置检查权限", color = Palette.muted, fontSize = 13.sp)
            }
        }
    }
}

@Composable
private fun PickRow(pkg: String, title: String, sub: String, checked: Boolean, onToggle: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onToggle() }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(
            checked = checked,
            onCheckedChange = { onToggle() },
            colors = CheckboxDefaults.colors(checkedColor = Palette.accent, uncheckedColor = Palette.stroke, checkmarkColor = Color.White),
        )
        AppAvatar(pkg, title, 40.dp)
        Column(modifier = Modifier.weight(1f).padding(start = 10.dp)) {
            Text(title, color = Palette.text, fontSize = 16.sp, maxLines = 1)
            if (sub.isNotEmpty()) Text(sub, color = Palette.muted, fontSize = 13.sp, maxLines = 1)
        }
    }
}

fun appNameOf(pkg: String): String {
    // Without a context, and on any lookup failure such as an unknown package, the package name
    // itself is returned.
    val ctx = AppContextHolder.ctx ?: return pkg
    return runCatching {
        val pm = ctx.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
    }.getOrDefault(pkg)
}

/** 本机可启动的应用（不含自己），按近一周使用时长倒序、再按名称排序。 */
fun loadApps(): List<AppItem> {
    val ctx = AppContextHolder.ctx ?: return emptyList()
    val pm = ctx.packageManager
    val minutes = usageMinutes(ctx)
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    // If the query throws, the picker simply shows no apps.
    val launchable = runCatching { pm.queryIntentActivities(intent, 0) }.getOrDefault(emptyList())
    // One package can expose several launcher activities, so duplicates are removed by package
    // name and this app's own package is excluded.
    return launchable.asSequence()
        .mapNotNull { it.activityInfo?.applicationInfo }
        .distinctBy { it.packageName }
        .filter { it.packageName != ctx.packageName }
        .map { info ->
            AppItem(
                pkg = info.packageName,
                label = runCatching { pm.getApplicationLabel(info).toString() }.getOrDefault(info.packageName),
                minutes = minutes[info.packageName] ?: 0L,
            )
        }
        .sortedWith(compareByDescending<AppItem> { it.minutes }.thenBy { it.label })
        .toList()
}

private fun usageMinutes(ctx: Context): Map<String, Long> {
    // Without the usage service every app counts as zero minutes, leaving pure label order.
    val usm = ctx.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager ?: return emptyMap()
    val now = System.currentTimeMillis()
    val stats = runCatching {
        // The window starts 604,800,000 ms (seven days) before now; daily buckets can return
        // several entries per package.
        usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 7L * 24 * 60 * 60 * 1000, now)
    }.getOrDefault(emptyList())
    // Milliseconds are summed per package before integer division, so 119,999 ms becomes 1 minute
    // and partial minutes are dropped.
    return stats.groupBy { it.packageName }.mapValues { (_, list) -> list.sumOf { it.totalTimeInForeground } / 60000 }
}
