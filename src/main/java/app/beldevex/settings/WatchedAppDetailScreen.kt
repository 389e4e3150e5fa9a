/*
 * Renders the management page for one watched package. The user can choose which in-app pages are
 * watched (or, for apps without such pages, see a usage record), set the guard delay, set day and
 * week quotas with an exempt flag, and remove the app. Every edit writes straight to Store and
 * then bumps a local refresh counter. That counter and the external version together key the
 * remembered reads, so the page rereads the store after each change. The app item loads once per
 * package on the IO dispatcher, and two boolean-driven dialogs are drawn after the main column.
 */
package app.beldevex.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.beldevex.data.InAppTargets
import app.beldevex.data.Store
import app.beldevex.ui.AppAvatar
import app.beldevex.ui.Palette
import app.beldevex.ui.PageBar
import app.beldevex.ui.Group
import app.beldevex.ui.GroupGap
import app.beldevex.ui.GroupHeader
import app.beldevex.ui.Cell
import app.beldevex.ui.InsetDivider
import app.beldevex.ui.OnOff
import app.beldevex.ui.fmtDuration

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 防误触驻留时长（小于它离开再回来 = 误点，不拦），毫秒；0 = 秒拦。 */
private val GUARD_OPTIONS = listOf(
    0L to "不延迟",
    3_000L to "3 秒",
    6_000L to "6 秒",
    10_000L to "10 秒",
)

/** 日额度档位（分钟）；0 = 不限（一进就拦）。 */
private val DAY_OPTIONS = listOf(0, 15, 30, 60, 120, 180)

/** 周额度档位（分钟）；0 = 不限。 */
private val WEEK_OPTIONS = listOf(0, 120, 300, 600, 1200, 1800)

/**
 * Zero or negative means no limit. Otherwise minutes under an hour stay in minutes and whole hours
 * drop the minute part: 45 gives "45 分钟", 120 gives "2 小时", 90 gives "1 小时 30 分".
 */
private fun fmtQuota(min: Int): String = when {
    min <= 0 -> "不限"
    min < 60 -> "$min 分钟"
    min % 60 == 0 -> "${min / 60} 小时"
    else -> "${min / 60} 小时 ${min % 60} 分"
}

/**
 * 一个应用的管理页。
 * 两种监督粒度收在同一页：整个应用（一开就拦），或只监督里面的几个页面。
 */
@Composable
fun WatchedAppDetailScreen(
    store: Store,
    version: Int,
    pkg: String,
    onBack: () -> Unit,
    onRemoved: () -> Unit,
) {
    // Incremented after every store write made on this page. Watched, guardDelay, quota and used
    // are remembered with it as a key, so bumping it makes them read the store again. Changes made
    // elsewhere arrive through version instead.
    var refresh by remember { mutableIntStateOf(0) }
    // Stays null until loadAppItem returns. Until then the label and minutes below use their
    // fallbacks.
    var app by remember { mutableStateOf<AppItem?>(null) }
    // Keyed on pkg, so the load runs again only when the package changes, not on refresh.
    LaunchedEffect(pkg) { app = withContext(Dispatchers.IO) { loadAppItem(pkg) } }

    // A snapshot of the whole watched set. The toggles and the removal dialog build their new set
    // from this copy and write it back in full, so it must be current. That is why refresh is one
    // of its keys.
    val watched = remember(version, refresh) { store.watched().toSet() }
    // Keyed only on pkg. The list of pages the user can watch does not change when store contents
    // change.
    val scopes = remember(pkg) { InAppTargets.scopesOf(pkg) }
    val hasScopes = scopes.isNotEmpty()
    // Falls back to appNameOf while the app item is loading, or if it loaded as null.
    val label = app?.label ?: appNameOf(pkg)
    val minutes = app?.minutes ?: 0L
    // Kept as local state as well as in the store, so a tapped chip highlights at once. It is
    // reset from store.guardDelayMs whenever version or refresh changes.
    var guardDelay by remember(version, refresh) { mutableStateOf(store.guardDelayMs) }
    var showDayPicker by remember { mutableStateOf(false) }
    var showWeekPicker by remember { mutableStateOf(false) }
    var showRemoveDialog by remember { mutableStateOf(false) }
    // Re-read on every refresh, so each copy() below starts from the stored quota and keeps the
    // fields it does not touch.
    val quota = remember(version, refresh) { store.quota(pkg) }
    // Indexed as a pair: element 0 is shown as today's use and element 1 as this week's.
    val used = remember(version, refresh) { store.usedMs(pkg) }
    // The pages whose key appears in the watched snapshot. For a scoped app, this decides whether
    // the app counts as watched at all.
    val scopesWatched = scopes.filter { InAppTargets.keyOf(it) in watched }
    // 支持监督的应用：是否在监督，只看有没有勾选页面。
    val anyWatched = if (hasScopes) scopesWatched.isNotEmpty() else pkg in watched

    // The outer column holds the fixed PageBar. The inner column, given weight(1f), takes the rest
    // of the height and scrolls.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        PageBar(label, onBack)

        // Without weight(1f), the scrolling column would have no bounded height under the bar.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {

            // ---- 头部：应用身份一眼看清 ----
            Group {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp, 18.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The avatar is drawn from pkg and label, so it follows the label fallback
                    // until the app item loads.
                    AppAvatar(pkg, label, 64.dp)
                    Spacer(Modifier.width(16.dp))
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            text = label,
                            color = Palette.text,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Medium,
                            lineHeight = 26.sp,
                        )
                        Spacer(Modifier.height(7.dp))
                        // Reads "本周" plus the weekly duration, or "还没打开" when minutes is zero. A
                        // scoped app with, say, 2 watched pages appends " · 监督 2 个页面". Unscoped
                        // apps never get the suffix.
                        Text(
                            text = buildString {
                                append("本周 ")
                                append(if (minutes > 0) fmtDuration(minutes) else "还没打开")
                                if (hasScopes && scopesWatched.isNotEmpty()) {
                                    append(" · 监督 ")
                                    append(scopesWatched.size)
                                    append(" 个页面")
                                }
                            },
                            color = Palette.muted,
                            fontSize = 14.sp,
                            lineHeight = 19.sp,
                        )
                    }
                }
            }
            GroupGap()

            // ---- 监督粒度 ----
            if (hasScopes) {
                // Only apps with in-app scopes get per-page switches and the guard delay. Other
                // apps get the record group in the else branch.
                GroupHeader("监督哪些页面")
                Group {
                    // One row per scope. The divider goes between rows, never above the first.
                    scopes.forEachIndexed { i, s ->
                        if (i > 0) InsetDivider()
                        // Keys from InAppTargets.keyOf live in the same watched set as plain
                        // package names, which is why a membership test is enough.
                        val key = InAppTargets.keyOf(s)
                        val on = key in watched
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Flips this key in a copy of the snapshot and writes the
                                    // whole set back. The refresh bump then rebuilds watched from
                                    // the store so the next toggle sees this change.
                                    val set = watched.toMutableSet()
                                    if (on) set.remove(key) else set.add(key)
                                    store.setWatched(set); refresh++
                                }
                                .padding(16.dp, 10.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start,
                            ) {
                                Text(text = s.label, color = Palette.text, fontSize = 17.sp)
                                Spacer(Modifier.height(3.dp))
                                Text(text = s.note, color = Palette.muted, fontSize = 13.sp, lineHeight = 18.sp)
                            }
                            Spacer(Modifier.width(10.dp))
                            // Repeats the row's click handler. It flips relative to the captured
                            // on value rather than using the switch's argument, so both paths
                            // behave the same.
                            OnOff(on) {
                                val set = watched.toMutableSet()
                                if (on) set.remove(key) else set.add(key)
                                store.setWatched(set); refresh++
                            }
                        }
                    }
                    // The note sits under the last scope row and is shown only for scoped apps.
                    InsetDivider()
                    // 说明哪些页面不在表里。
                    Text(
                        text = "聊天、通讯录、支付这些页面不进这张表，不会被拦。",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp, 12.dp),
                        color = Palette.faint,
                        fontSize = 13.sp,
                        lineHeight = 19.sp,
                    )
                }
                GroupGap()
                // ---- 防误触 ----
                GroupHeader("防误触")
                Group {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The guard delay is read from and written to store.guardDelayMs, not a
                        // per-package setting, so changing it here applies wherever that field is
                        // read.
                        Text(text = "进页面后等多久才拦", color = Palette.text, fontSize = 17.sp)
                        Spacer(Modifier.height(3.dp))
                        Text(
                            text = "视频号和公众号挨着聊天列表，一滑就进去。设一段时间，误点后马上退出来就不算，停住超过这个时间才弹拦截页。",
                            color = Palette.muted,
                            fontSize = 13.sp,
                            lineHeight = 18.sp,
                        )
                        Spacer(Modifier.height(10.dp))
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Equal-width chips, one per option, matched by exact milliseconds. If
                            // the stored delay is not one of the four values, no chip is
                            // highlighted.
                            GUARD_OPTIONS.forEach { (ms, lab) ->
                                val active = ms == guardDelay
                                Box(
                                    modifier = Modifier
                                        .weight(1f)
                                        .height(38.dp)
                                        .background(
                                            if (active) Palette.accent else Palette.surfaceAlt,
                                            RoundedCornerShape(6.dp),
                                        )
                                        .clickable {
                                            // Tapping the active chip does nothing, so the store
                                            // is not rewritten with the same value.
                                            if (!active) {
                                                guardDelay = ms
                                                store.guardDelayMs = ms
                                                refresh++
                                            }
                                        },
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(
                                        text = lab,
                                        color = if (active) Palette.onButton else Palette.text,
                                        fontSize = 14.sp,
                                        maxLines = 1,
                                    )
                                }
                            }
                        }
                    }
                }
            } else {
                // For unscoped apps the whole package is watched through its plain pkg key, so
                // this branch shows a record instead of page switches.
                GroupHeader("记录")
                Group {
                    // Shows the same weekly minutes as the header, with "还没打开" when zero.
                    Cell(
                        title = "本周用时",
                        subtitle = "只算这个应用真正在前台的时间",
                        value = if (minutes > 0) fmtDuration(minutes) else "还没打开",
                    )
                    InsetDivider()
                    // Shows "额度优先" only when a quota is set and exempt is on. With quota.none or
                    // exempt off, it shows "先拦后放".
                    Cell(
                        title = "拦截方式",
                        subtitle = if (quota.none || !quota.exempt) "每次打开先弹拦截页，写清楚要做什么才放进去"
                        else "额度内直接进，用完之后每次打开先弹拦截页",
                        value = if (quota.none || !quota.exempt) "先拦后放" else "额度优先",
                    )
                }
            }
            GroupGap()

            // ---- 额度 ----
            GroupHeader("额度")
            Group {
                // Both quota cells only raise a flag. The shared picker dialog at the bottom does
                // the actual write.
                Cell(
                    title = "日额度",
                    subtitle = "今天用满这个时长，之后再打开就要拦",
                    value = fmtQuota(quota.dayMin),
                    onClick = { showDayPicker = true },
                )
                InsetDivider()
                Cell(
                    title = "周额度",
                    subtitle = "一周累计，跟日额度同时生效",
                    value = fmtQuota(quota.weekMin),
                    onClick = { showWeekPicker = true },
                )
                InsetDivider()
                // Toggling copies the current quota with exempt flipped, so dayMin and weekMin are
                // kept.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The write happens even when no quota is set. The subtitle then
                            // explains that the flag has no effect until one is.
                            store.setQuota(pkg, quota.copy(exempt = !quota.exempt)); refresh++
                        }
                        .padding(16.dp, 10.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(text = "额度内不拦", color = Palette.text, fontSize = 17.sp)
                        Spacer(Modifier.height(3.dp))
                        Text(
                            text = if (quota.none)
                                "还没设额度，这一项现在不起作用"
                            else
                                "在额度以内打开直接进，不弹拦截页；用完的开始照常拦",
                            color = Palette.muted,
                            fontSize = 13.sp,
                            lineHeight = 18.sp,
                        )
                    }
                    Spacer(Modifier.width(10.dp))
                    // Same handler as the row click, flipping relative to quota.exempt rather than
                    // the switch argument.
                    OnOff(quota.exempt) {
                        store.setQuota(pkg, quota.copy(exempt = !quota.exempt)); refresh++
                    }
                }
                InsetDivider()
                // Zero or a negative value prints "0 分钟" instead of calling fmtDuration. Today
                // comes from used[0] and the week from used[1], both in milliseconds.
                Text(
                    text = "今天已用 ${if (used[0] > 0) fmtDuration(used[0] / 60_000) else "0 分钟"} · 本周 ${if (used[1] > 0) fmtDuration(used[1] / 60_000) else "0 分钟"}",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp, 12.dp),
                    color = Palette.faint,
                    fontSize = 13.sp,
                    lineHeight = 19.sp,
                )
            }
            GroupGap()

            // ---- 移出监督 ----
            Group {
                // Only opens the confirmation dialog. Nothing is removed until the dialog's
                // confirm button is pressed.
                Cell(
                    title = "移除这个应用",
                    subtitle = if (hasScopes) "连同下面勾选的页面一起移出监督" else "移出监督名单，之后打开不再拦",
                    danger = true,
                    onClick = { showRemoveDialog = true },
                )
            }

            // For a scoped app this shows when no page is checked, even if pkg itself is still in
            // the set. For an unscoped app it shows when pkg is missing.
            if (!anyWatched) {
                Text(
                    text = "现在没有勾选任何页面，这个应用实际上已经不管了。",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp, 12.dp),
                    color = Palette.warn,
                    fontSize = 13.sp,
                    lineHeight = 19.sp,
                )
            }

            Spacer(Modifier.height(24.dp))
        }
    }

    // One dialog serves both pickers. isDay reads showDayPicker, so if both flags were set the day
    // picker would win.
    if (showDayPicker || showWeekPicker) {
        val isDay = showDayPicker
        // Picks the current field to mark. Choosing DAY_OPTIONS versus WEEK_OPTIONS follows the
        // same isDay test.
        val cur = if (isDay) quota.dayMin else quota.weekMin
        // The only button is labelled as cancel and just clears both flags. Selecting an option is
        // what applies a value.
        AlertDialog(
            onDismissRequest = { showDayPicker = false; showWeekPicker = false },
            confirmButton = {
                TextButton(onClick = { showDayPicker = false; showWeekPicker = false }) { Text(text = "取消", color = Palette.muted, fontSize = 16.sp) }
            },
            title = { Text(if (isDay) "日额度" else "周额度", color = Palette.text, fontSize = 17.sp) },
            text = {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    (if (isDay) DAY_OPTIONS else WEEK_OPTIONS).forEach { opt ->
                        val on = opt == cur
                        // Writes a copy of the quota with only the chosen field replaced, bumps
                        // refresh, then closes the dialog. For example, picking 60 in the day
                        // picker keeps weekMin and exempt.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    val nq = if (isDay) quota.copy(dayMin = opt) else quota.copy(weekMin = opt)
                                    store.setQuota(pkg, nq); refresh++; showDayPicker = false; showWeekPicker = false
                                }
                                .padding(vertical = 11.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The option equal to the current value is tinted and tagged "当前".
                            // Picking it again still rewrites the store.
                            Text(fmtQuota(opt), Modifier.weight(1f), color = if (on) Palette.accent else Palette.text, fontSize = 16.sp)
                            if (on) Text("当前", color = Palette.accent, fontSize = 13.sp)
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "选「不限」就是不设额度：每次打开都拦，跟现在一样。",
                        color = Palette.faint,
                        fontSize = 13.sp,
                        lineHeight = 19.sp,
                    )
                }
            },
            containerColor = Palette.surface,
        )
    }

    // Confirming removes pkg and every key that InAppTargets.allKeysOf returns for it from the
    // snapshot, writes the set, bumps refresh and then calls onRemoved. The set is written before the
    // callback, so the caller sees the app already removed.
    if (showRemoveDialog) {
        AlertDialog(
            onDismissRequest = { showRemoveDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showRemoveDialog = false
                    val set = watched.toMutableSet()
                    set.remove(pkg)
                    set.removeAll(InAppTargets.allKeysOf(pkg))
                    store.setWatched(set); refresh++
                    onRemoved()
                }) {
                    // The button sits in the confirm slot, so it is the one that triggers the
                    // removal above. The accent color sets it apart from the dismiss label.
                    Text(text = "移除", color = Palette.accent, fontSize = 16.sp)
                }
            },
            dismissButton = {
                TextButton(onClick = { showRemoveDialog = false }) { Text(text = "算了", color = Palette.muted, fontSize = 16.sp) }
            },
            title = {
                Text(
                    text = if (hasScopes) "不再监督「$label」？" else "把「$label」移出监督？",
                    color = Palette.text,
                    fontSize = 17.sp,
                )
            },
            text = {
                Text(
                    text = if (hasScopes)
                        "视频号、公众号、朋友圈会一起移出监督，聊天不受影响。"
                    else
                        "移出之后打开 $label 就不会再被拦了。",
                    color = Palette.muted,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                )
            },
            containerColor = Palette.surface,
        )
    }
}

/** 包名 → AppItem；列表里找不到就返回 null。 */
private suspend fun loadAppItem(pkg: String): AppItem? =
  loadApps().firstOrNull { it.pkg == pkg }
