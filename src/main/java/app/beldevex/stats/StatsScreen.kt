/*
 * Builds the statistics page from the store. Each figure is computed once per `version` value
 * through `StatsCalc` and cached with `remember(version)`, so the store is only read again when
 * the caller changes `version`. The 14-day daily list drives two things: the previous-week totals
 * and the seven-day bar chart. The seven-day range and per-app stats feed the headline, the
 * counter rows and the "where did the time go" bars. On the root page (no back callback), the
 * search bar replaces the page bar and the scrolling body is swapped for a filtered app list built
 * from the same seven-day per-app stats.
 */
package app.beldevex.stats

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.beldevex.data.AppStat
import app.beldevex.data.DayStat
import app.beldevex.data.RangeStat
import app.beldevex.data.StatsCalc
import app.beldevex.data.Store
import app.beldevex.targetLabel
import app.beldevex.ui.AddItem
import app.beldevex.ui.BarSearchBar
import app.beldevex.ui.Chevron
import app.beldevex.ui.Group
import app.beldevex.ui.GroupGap
import app.beldevex.ui.GroupHeader
import app.beldevex.ui.InsetDivider
import app.beldevex.ui.NoResult
import app.beldevex.ui.PageActions
import app.beldevex.ui.PageBar
import app.beldevex.ui.Palette
import app.beldevex.ui.WxIcon
import app.beldevex.ui.fmtDuration
import app.beldevex.ui.hairline

import java.util.Calendar

/**
 * 数据页：近七天与前七天的对比、每天的形状和各项计数。
 */
@Composable
fun StatsScreen(store: Store, version: Int, modifier: Modifier = Modifier,
    title: String = "数据", onBack: (() -> Unit)? = null,
    onPickApps: () -> Unit = {}, onGoDo: () -> Unit = {},
    onOpenApp: ((String) -> Unit)? = null) {
    // A null `onBack` marks the root page, and only the root page gets the search action and the
    // add menu.
    val isRoot = onBack == null
    // The code treats this 14-day list as oldest first. The first seven entries become the
    // previous week, the last seven become the chart, and `WeekBars` treats the last entry as
    // today.
    val days = remember(version) { StatsCalc.days(store, 14) }
    val week = remember(version) { StatsCalc.range(store, 7) }
    // Previous-week totals are rebuilt by summing the older seven `DayStat`s field by field into a
    // `RangeStat`, starting from an empty `RangeStat()`. The current week comes from
    // `StatsCalc.range` instead.
    val lastWeek = remember(version) {
        days.take(7).fold(RangeStat()) { acc, d ->
            RangeStat(acc.stayMs + d.stayMs, acc.pass + d.pass, acc.declaredMinutes + d.declaredMinutes,
                acc.surrender + d.surrender, acc.rescue + d.rescue, acc.alt + d.alt, acc.direct + d.direct,
                acc.bypass + d.bypass, acc.reject + d.reject, acc.drift + d.drift)
        }
    }
    // These same last seven days are what `WeekBars` draws, left to right, with today on the
    // right.
    val recentDays = remember(version) { days.takeLast(7) }
    val apps = remember(version) { StatsCalc.byApp(store, 7) }
    // `topHours` covers 14 days, not 7, and this matches the footnote under that group.
    val hours = remember(version) { StatsCalc.topHours(store, 14) }
    val streak = remember(version) { StatsCalc.cleanStreak(store) }
    // 搜索状态：只在根页（没有返回键）时可用，过滤近七天被监督的应用
    var searching by remember { mutableStateOf(false) }
    // `query` is kept apart from `searching` so the text survives recomposition. The close action
    // resets both.
    var query by remember { mutableStateOf("") }

    Column(modifier.fillMaxSize()) {
        // Search mode swaps out only the top bar here. The body is switched separately below.
        if (isRoot && searching) {
            BarSearchBar(query, { query = it },
                { searching = false; query = "" }, "搜索被监督的应用")
        } else {
            PageBar(title, onBack) {
                if (isRoot) PageActions({ searching = true }, listOf(
                    AddItem(WxIcon.SHIELD, "监督新的应用", onPickApps),
                    AddItem(WxIcon.GRID, "去记一条", onGoDo)))
            }
        }
        if (isRoot && searching) {
            AppSearchResult(apps, query, onOpenApp)
            // The early return leaves the outer Column, so none of the scrolling stats are
            // composed while the search results are shown.
            return@Column
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            val weekMin = week.minutes; val lastMin = lastWeek.minutes
            // For example, a previous week of 120 minutes and a current week of 90 give `delta` =
            // 30, which selects "比前七天少" with `fmtDuration(30)`.
            val delta = lastMin - weekMin   // 正 = 比前七天花得少
            // The branches are checked in order. When neither week has time, or the previous week
            // has none, the comparison is skipped entirely. Otherwise the sign of `delta` picks
            // "less" or "more", and anything strictly between -1 and 1 counts as level.
            val headline = when {
                lastMin <= 0 && weekMin <= 0 -> "最近七天没进去过"
                lastMin <= 0 -> "近七天废了 ${fmtDuration(weekMin)}"
                delta >= 1 -> "比前七天少 ${fmtDuration(delta)}"
                delta <= -1 -> "比前七天多 ${fmtDuration(-delta)}"
                else -> "和前七天持平"
            }
            Group {
                Column(Modifier.padding(16.dp)) {
                    // Accent colour only appears when this week is higher than last. That includes
                    // the case where the previous week was empty and this week was not, because
                    // `delta` is then negative.
                    Text(headline, color = if (delta >= 0) Palette.text else Palette.accent,
                        fontSize = 22.sp, lineHeight = 30.sp)
                    Spacer(Modifier.height(6.dp))
                    // The daily average always divides by 7, whatever number of days actually has
                    // data.
                    Text("近七天 ${fmtDuration(weekMin)} · 前七天 ${fmtDuration(lastMin)} · 日均 ${fmtDuration(weekMin / 7)}",
                        color = Palette.muted, fontSize = 13.sp)
                    // A streak of 0 or 1 is not shown at all. The line only appears from two days
                    // up.
                    if (streak >= 2) {
                        Spacer(Modifier.height(4.dp))
                        Text("已经连着 $streak 天没打开过被监督的应用", color = Palette.muted, fontSize = 13.sp)
                    }
                }
            }

            GroupGap()
            GroupHeader("每天的形状")
            Group {
                Column(Modifier.padding(horizontal = 16.dp, vertical = 14.dp)) { WeekBars(recentDays) }
            }

            GroupGap()
            GroupHeader("这些天")
            Group {
                StatRow(
                    Triple("申报次数", "${week.pass} 次", "你亲手写的理由"),
                    Triple("平均每次", "${week.avgStayMinutes} 分钟", "说进去几分钟就待几分钟"))
                InsetDivider(0.dp)
                // Accuracy is scaled and truncated, not rounded. For example, 0.876 shows as 87%.
                StatRow(
                    Triple("自述准确率", "${(week.accuracy * 100).toInt()}%", "说的 ÷ 实际待的"),
                    Triple("被驳回", "${week.reject} 次", "理由太短或重复"))
                InsetDivider(0.dp)
                // Drift is shown as a fraction of this week's passes, such as 2/5.
                StatRow(
                    Triple("目的漂移", "${week.drift}/${week.pass}", "回来接着刷的次数"),
                    Triple("真做了", "${week.alt} 件", "换成了别的事"))
            }

            // 离场方式的分布，三项都为零时不显示
            if (week.rescue + week.surrender + week.direct > 0) {
                GroupGap()
                GroupHeader("走的时候是什么样")
                Group {
                    Column(Modifier.padding(16.dp)) { LeaveMix(week.rescue, week.surrender, week.direct) }
                }
            }

            // —— 时间去哪了：最多列四个 ——
            if (apps.isNotEmpty()) {
                GroupGap()
                GroupHeader("时间去哪了")
                Group {
                    // At most the first four apps are listed. Every bar is scaled against the
                    // first app's minutes, so the list is expected to be sorted by stay time,
                    // largest first.
                    apps.take(4).forEachIndexed { i, a ->
                        if (i > 0) InsetDivider()
                        Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                            // Milliseconds are turned into whole minutes by integer division, so
                            // any stay under one minute becomes 0.
                            AppRow(a.pkg, a.stayMs / 60_000, a.pass, apps.first().stayMs / 60_000)
                        }
                    }
                }
            }

            // —— 哪个钟点最容易破防：只到钟点 ——
            if (hours.isNotEmpty()) {
                GroupGap()
                GroupHeader("最容易破防的钟点")
                Group {
                    // Each entry is destructured as (hour, count). The hour is printed as a clock
                    // time with a leading zero, so 9 becomes "09:00".
                    hours.forEachIndexed { i, (hour, n) ->
                        if (i > 0) InsetDivider()
                        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 11.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Text("${hour.toString().padStart(2, '0')}:00", color = Palette.text, fontSize = 16.sp)
                            Spacer(Modifier.weight(1f))
                            Text("$n 次", color = Palette.muted, fontSize = 15.sp)
                        }
                    }
                    InsetDivider()
                    Text("按申报时间算，近十四天", color = Palette.muted, fontSize = 12.sp,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp))
                }
            }

            // 拦截页被直接切走的次数，没有就不显示
            if (week.bypass > 0) {
                GroupGap()
                Group {
                    Column(Modifier.padding(16.dp)) {
                        Text("有 ${week.bypass} 次拦截页被直接切走了", color = Palette.warn, fontSize = 15.sp)
                        Spacer(Modifier.height(4.dp))
                        Text("那几次等于没拦。切走前先写完一句，再走也不迟。",
                            color = Palette.muted, fontSize = 13.sp, lineHeight = 19.sp)
                    }
                }
            }

            Spacer(Modifier.height(24.dp))
        }
    }
}

/** 搜「近七天被监督」里的列表。点一条交给 onOpenApp。 */
@Composable
private fun AppSearchResult(apps: List<AppStat>, query: String, onOpenApp: ((String) -> Unit)?) {
    // The query is trimmed, so a blank query lists every app. Matching is a case-insensitive
    // substring test on the display label from `targetLabel`.
    val q = query.trim()
    // 只按应用名搜，不按包名
    val shown = if (q.isEmpty()) apps else apps.filter { targetLabel(it.pkg).contains(q, true) }
    // The empty-result message tells apart "no apps at all" (blank query) from "nothing matched"
    // (non-blank query).
    if (shown.isEmpty()) {
        NoResult(if (q.isEmpty()) "近七天还没有被监督的应用记录" else "没找到「$q」")
        return
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).background(Palette.surface)) {
        shown.forEachIndexed { i, a ->
            if (i > 0) InsetDivider(16.dp)
            // Rows are only clickable, and only show a chevron, when the caller passes
            // `onOpenApp`.
            var row = Modifier.fillMaxWidth()
            if (onOpenApp != null) row = row.clickable { onOpenApp(a.pkg) }
            Row(row.padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(targetLabel(a.pkg), color = Palette.text, fontSize = 17.sp, maxLines = 1)
                    Spacer(Modifier.height(3.dp))
                    Text("近七天 ${fmtDuration(a.stayMs / 60_000)} · ${a.pass} 次",
                        color = Palette.muted, fontSize = 13.sp)
                }
                if (onOpenApp != null) {
                    Spacer(Modifier.width(8.dp)); Chevron()
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

// 一列一天：竖柱 = 那天待在被监督应用里的分钟数。今天用强调色，空的只画一条细线。
@Composable
private fun WeekBars(days: List<DayStat>) {
    // `max` is forced to at least 1. This keeps the division below defined when every day has 0
    // minutes or the list is empty.
    val max = (days.maxOfOrNull { it.minutes } ?: 0L).coerceAtLeast(1)
    // Today is the last day's `dayStart`. An empty list gives 0, but the loop then draws nothing,
    // so the fallback is never compared.
    val today = days.lastOrNull()?.dayStart ?: 0L
    // One Calendar instance is reused for every column. Its time is reset from each day's
    // `dayStart` just before the weekday is read.
    val cal = Calendar.getInstance()
    val barH = 92.dp
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().height(150.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
            days.forEach { d ->
                val ratio = (d.minutes.toFloat() / max).coerceIn(0f, 1f)
                val isToday = d.dayStart == today
                Column(Modifier.weight(1f).fillMaxHeight(),
                    verticalArrangement = Arrangement.Bottom, horizontalAlignment = Alignment.CenterHorizontally) {
                    // A zero day gets a fixed 3 dp line in the stroke colour instead of a
                    // zero-height bar. Non-zero days are full accent for today and faded accent
                    // for the other days.
                    Box(Modifier.fillMaxWidth()
                        .height(if (ratio <= 0f) 3.dp else barH * ratio)
                        .background(if (ratio <= 0f) Palette.stroke
                            else if (isToday) Palette.accent else Palette.accent.copy(alpha = 0.35f),
                            RoundedCornerShape(4.dp)))
                    Spacer(Modifier.height(6.dp))
                    cal.timeInMillis = d.dayStart
                    // Today's column is labelled "今天" instead of a weekday.
                    Text(if (isToday) "今天" else weekLabel(cal.get(Calendar.DAY_OF_WEEK)),
                        color = if (isToday) Palette.text else Palette.muted, fontSize = 11.sp)
                    Spacer(Modifier.height(2.dp))
                    Text(if (d.minutes > 0) "${d.minutes}" else "·",
                        color = if (isToday) Palette.text else Palette.faint, fontSize = 11.sp)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Text("单位分钟 · 只算真正待在被监督应用里的时间", color = Palette.muted, fontSize = 12.sp)
    }
}

/**
 * Maps `Calendar.DAY_OF_WEEK` to a one-character weekday label. Sunday, and any value not listed,
 * falls to the else branch.
 */
private fun weekLabel(dow: Int): String = when (dow) {
    Calendar.MONDAY -> "一"; Calendar.TUESDAY -> "二"; Calendar.WEDNESDAY -> "三"
    Calendar.THURSDAY -> "四"; Calendar.FRIDAY -> "五"; Calendar.SATURDAY -> "六"; else -> "日"
}

/** 两格并排一行，中间一线细分隔。 */
@Composable
private fun StatRow(left: Triple<String, String, String>, right: Triple<String, String, String>) {
    // `IntrinsicSize.Min` gives the row the height of its taller cell, so the divider's
    // `fillMaxHeight` spans the full row rather than collapsing.
    Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
        StatCell(left, Modifier.weight(1f))
        Box(Modifier.width(hairline()).fillMaxHeight().background(Palette.stroke))
        StatCell(right, Modifier.weight(1f))
    }
}

@Composable
private fun StatCell(data: Triple<String, String, String>, modifier: Modifier = Modifier) {
    val (label, value, hint) = data
    Column(modifier.padding(horizontal = 16.dp, vertical = 14.dp)) {
        Text(label, color = Palette.muted, fontSize = 13.sp)
        Spacer(Modifier.height(6.dp))
        Text(value, color = Palette.text, fontSize = 22.sp, lineHeight = 28.sp)
        Spacer(Modifier.height(3.dp))
        Text(hint, color = Palette.faint, fontSize = 11.sp, lineHeight = 15.sp)
    }
}

/** 放行离场的三路分叉占比。 */
@Composable
private fun LeaveMix(rescue: Int, surrender: Int, direct: Int) {
    // `total` is at least 1 to keep the division defined. The caller only shows this when the sum
    // is positive anyway.
    val total = (rescue + surrender + direct).coerceAtLeast(1)
    Row(Modifier.fillMaxWidth().height(8.dp)
        .background(Palette.surfaceAlt, RoundedCornerShape(4.dp))) {
        // Only positive counts get a segment, because a zero weight is not allowed in a Row. The
        // weights of the segments present always sum to 1, so the bar is filled completely. For
        // example, rescue 3, surrender 1 and direct 0 give 0.75 and 0.25.
        if (rescue > 0) Box(Modifier.weight(rescue.toFloat() / total).fillMaxHeight().background(Palette.accent))
        if (surrender > 0) Box(Modifier.weight(surrender.toFloat() / total).fillMaxHeight().background(Palette.warn))
        if (direct > 0) Box(Modifier.weight(direct.toFloat() / total).fillMaxHeight().background(Palette.faint))
    }
    Spacer(Modifier.height(12.dp))
    Row(Modifier.fillMaxWidth()) {
        // Legends share the width equally (`weight` 1 each), whatever their counts are, and
        // zero-count entries are left out just as in the bar above.
        if (rescue > 0) Legend("换成了别的事 $rescue", Palette.accent, Modifier.weight(1f))
        if (surrender > 0) Legend("让我关掉 $surrender", Palette.warn, Modifier.weight(1f))
        if (direct > 0) Legend("直接关 $direct", Palette.faint, Modifier.weight(1f))
    }
}

@Composable
private fun Legend(text: String, color: Color, modifier: Modifier = Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.width(6.dp).height(6.dp).background(color, RoundedCornerShape(3.dp)))
        Spacer(Modifier.width(6.dp))
        Text(text, color = Palette.muted, fontSize = 11.sp, maxLines = 1)
    }
}

@Composable
private fun AppRow(pkg: String, minutes: Long, pass: Int, max: Long) {
    // Any non-zero reference draws at least a 2% sliver, even for an app with 0 minutes. The upper
    // clamp keeps the bar full-width if `minutes` exceeds `max`. A non-positive `max` draws no
    // fill.
    val ratio = if (max <= 0) 0f else (minutes.toFloat() / max).coerceIn(0.02f, 1f)
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(targetLabel(pkg), color = Palette.text, fontSize = 16.sp, maxLines = 1)
            Spacer(Modifier.weight(1f))
            Text(fmtDuration(minutes), color = Palette.muted, fontSize = 14.sp)
        }
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f).height(6.dp).background(Palette.surfaceAlt, RoundedCornerShape(3.dp))) {
                // The fill is drawn inside the grey track as a fraction of the track's width, not
                // of the whole row.
                Box(Modifier.fillMaxWidth(ratio).fillMaxHeight()
                    .background(Palette.accent.copy(alpha = 0.7f), RoundedCornerShape(3.dp)))
            }
            Spacer(Modifier.width(10.dp))
            Text("$pass 次", color = Palette.faint, fontSize = 11.sp, textAlign = TextAlign.End)
        }
    }
}
