/*
 * Renders a scrollable feed of moments built from the store, with a title bar that can swap to a
 * search bar which filters the feed. CircleScreen rebuilds the list whenever version changes and
 * narrows it by the query. It then shows either an empty-state message or a LazyColumn of
 * MomentRow entries. Each row picks its avatar, optional stat strip and time label by the moment's
 * subtype, with stripOf and timeOf doing the per-type formatting. Tapping a row passes that moment
 * to onOpenMoment.
 */
package app.beldevex.circle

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.beldevex.data.Store
import app.beldevex.ui.AppAvatar
import app.beldevex.ui.Avatar
import app.beldevex.ui.BarIcon
import app.beldevex.ui.BarSearchBar
import app.beldevex.ui.InsetDivider
import app.beldevex.ui.Palette
import app.beldevex.ui.PageBar
import app.beldevex.ui.WxIcon
import app.beldevex.ui.fmtAgo
import app.beldevex.ui.fmtDuration
import app.beldevex.ui.hairline

@Composable
fun CircleScreen(
    store: Store,
    version: Int,
    onOpenMoment: (Moment) -> Unit,
    onBack: (() -> Unit)? = null,
    openSearch: Boolean = false,
    modifier: Modifier = Modifier
) {
    // The store is read again only when version changes, because store itself is not a remember
    // key, so the caller must bump version to refresh the feed.
    val moments = remember(version) { CircleFeed.build(store) }
    // openSearch only seeds the first state; since remember has no key here, later changes to the
    // parameter do not reopen search.
    var searchOpen by remember { mutableStateOf(openSearch) }
    var query by remember { mutableStateOf("") }
    // Keyed on both the list and the query, so a rebuild or a keystroke re-filters. A blank query
    // such as "  " shows everything. Otherwise a moment stays if its name or body contains the
    // query as a case-insensitive substring.
    val shown = remember(moments, query) {
        if (query.isBlank()) moments
        else moments.filter {
            it.name.contains(query, ignoreCase = true) || it.body.contains(query, ignoreCase = true)
        }
    }

    Column(modifier.fillMaxSize()) {
        if (searchOpen) {
            BarSearchBar(
                query,
                { query = it },
                {
                    // Closing search also clears the query, so the full feed comes back.
                    searchOpen = false
                    query = ""
                },
                "搜索动态"
            )
        } else {
            PageBar("行动圈", onBack) {
                BarIcon(WxIcon.SEARCH) { searchOpen = true }
            }
        }

        if (shown.isEmpty()) {
            Box(
                Modifier.fillMaxWidth().padding(top = 72.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The empty-state message depends on whether a query emptied the list or there
                    // are no moments at all.
                    if (query.isNotBlank()) {
                        Text("没找到「$query」", color = Palette.muted, fontSize = 15.sp)
                    } else {
                        Text("还没有动态", color = Palette.muted, fontSize = 15.sp)
                        Spacer(Modifier.height(6.dp))
                        Text("每天的账、每个动作的变化，都会自己发在这里。", color = Palette.faint, fontSize = 13.sp)
                    }
                }
            }
            // Returning early skips the LazyColumn, so only the message is shown.
            return@Column
        }

        LazyColumn(
            Modifier.fillMaxWidth().weight(1f).background(Palette.surface)
        ) {
            // Rows are keyed by each moment's key so they keep identity across filtering;
            // LazyColumn throws if two moments share a key.
            items(shown.size, key = { shown[it].key }) { i ->
                val m = shown[i]
                MomentRow(m) { onOpenMoment(m) }
                // Dividers go between rows only, so three rows get dividers after rows 0 and 1.
                // The 63.dp inset equals 13 padding plus the 40 avatar plus the 10 spacer, so the
                // line starts under the text column.
                if (i < shown.size - 1) InsetDivider(63.dp)
            }
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}

@Composable
private fun MomentRow(m: Moment, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(Palette.surface).clickable(onClick = onClick)
            .padding(start = 13.dp, end = 13.dp, top = 14.dp, bottom = 13.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The avatar is chosen per subtype: the app icon, a fixed glyph in the accent color for
        // day moments, or the action's name.
        when (m) {
            is AppMoment -> AppAvatar(m.pkg, m.name, size = 40.dp)
            is DayMoment -> Avatar("废", 40.dp, color = Palette.accent)
            is ActionMoment -> Avatar(m.name, 40.dp)
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(
                m.name, color = Palette.quiet, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                lineHeight = 20.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(5.dp))
            Text(m.body, color = Palette.text, fontSize = 16.sp, lineHeight = 23.sp)

            // stripOf returns an empty list only for a day moment with no pass and no alt; in that
            // case the strip's spacer is skipped too.
            val strip = stripOf(m)
            if (strip.isNotEmpty()) {
                Spacer(Modifier.height(9.dp))
                StatStrip(strip)
            }

            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(timeOf(m), color = Palette.faint, fontSize = 12.sp, lineHeight = 16.sp)
                Spacer(Modifier.weight(1f))
                Text("详情", color = Palette.quiet, fontSize = 12.sp, lineHeight = 16.sp)
            }
        }
    }
}

/** 动态下方的一行数据条：数值在上、标签在下，条目之间以细线分隔 */
@Composable
private fun StatStrip(items: List<Pair<String, String>>) {
    Row(
        Modifier.fillMaxWidth().background(Palette.surfaceAlt, RoundedCornerShape(4.dp))
            .padding(vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each cell gets equal weight, and a hairline rule precedes every cell but the first. The
        // pair's second value is shown above its first, which serves as the label.
        items.forEachIndexed { i, p ->
            if (i > 0) Box(Modifier.width(hairline()).height(20.dp).background(Palette.stroke))
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(p.second, color = Palette.text, fontSize = 15.sp, lineHeight = 20.sp)
                Spacer(Modifier.height(2.dp))
                Text(p.first, color = Palette.muted, fontSize = 11.sp, lineHeight = 15.sp)
            }
        }
    }
}

private fun stripOf(m: Moment): List<Pair<String, String>> = when (m) {
    is DayMoment -> {
        val s = m.stat
        // A day with neither pass nor alt gets no strip, even when minutes is above zero.
        if (s.pass <= 0 && s.alt <= 0) emptyList()
        else buildList {
            add("停留" to fmtDuration(s.minutes))
            add("申报" to "${s.pass} 次")
            // The alt cell appears only when alt is positive, so the strip has two or three cells.
            if (s.alt > 0) add("换成事" to "${s.alt} 件")
        }
    }
    is ActionMoment -> buildList {
        add("今天" to "${m.todayCount} 次")
        add("累计" to "${m.total} 次")
        // A streak cell appears only above one day, so a streak of 1 is left out.
        if (m.streakDays > 1) add("连着" to "${m.streakDays} 天")
    }
    is AppMoment -> listOf("近七天" to fmtDuration(m.stayMs7 / 60000), "进去" to "${m.pass7} 次")
}

/**
 * Day moments show their stored day label, and every other kind shows a relative time from its at
 * value.
 */
private fun timeOf(m: Moment): String = when (m) {
    is DayMoment -> m.dayName
    else -> fmtAgo(m.at)
}
