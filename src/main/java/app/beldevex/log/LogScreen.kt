/*
 * Shows a filterable, day-grouped history of the records held in Store. buildRows merges five
 * record lists into LogRow entries, newest first. LogScreen caches those rows under the version
 * key, so a new version rebuilds them and re-reads the filter saved in the store. FilterRow shows
 * the choice chips and saves the one picked back into store.logFilter. Rows matching the filter
 * are grouped by day start, and each day becomes a header, a group of LogItem rows and a spacer.
 */
package app.beldevex.log

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.beldevex.data.Store
import app.beldevex.targetLabel
import app.beldevex.ui.Group
import app.beldevex.ui.GroupHeader
import app.beldevex.ui.InsetDivider
import app.beldevex.ui.PageBar
import app.beldevex.ui.Palette
import app.beldevex.ui.dayStartOfMillis
import app.beldevex.ui.fmtDayLabel
import app.beldevex.ui.fmtDuration
import app.beldevex.ui.fmtTime

@Composable
fun LogScreen(store: Store, version: Int, modifier: Modifier = Modifier) {
    // Because the key is version, a local pick lasts only until the next version change, when the
    // saved filter is read again; a blank saved value falls back to "全部", which means no
    // filtering.
    var filter by remember(version) { mutableStateOf(store.logFilter.ifBlank { "全部" }) }
    val rows = remember(version) { buildRows(store) }
    // The match is on kind.label, so a saved filter equal to no LogKind label gives an empty list,
    // the empty message and no highlighted chip.
    val shown = remember(rows, filter) { if (filter == "全部") rows else rows.filter { it.kind.label == filter } }
    val grouped = remember(shown) {
        // groupBy keeps each day's rows in their newest-first order, and sorting the day keys
        // descending puts the latest day at the top.
        shown.groupBy { dayStartOfMillis(it.at) }.toList().sortedByDescending { it.first }
    }

    Column(modifier = modifier.fillMaxSize()) {
        PageBar("记录")
        // The pick is written both to local state, for an immediate redraw, and to the store, so
        // the next rebuild keeps it.
        FilterRow(filter) { filter = it; store.logFilter = it }

        if (shown.isEmpty()) {
            Box(modifier = Modifier.fillMaxWidth().padding(top = 60.dp), contentAlignment = Alignment.Center) {
                Text("还没有记录。拦截页上写下的每一句都会出现在这里。", color = Palette.muted, fontSize = 14.sp)
            }
        } else {
            LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // Day keys from groupBy are unique, so the h, g and s prefixes keep the three
                // items of each day distinct from each other and from other days.
                grouped.forEach { (start, items) ->
                    item(key = "h$start") { GroupHeader("${fmtDayLabel(start)} · ${items.size} 条") }
                    item(key = "g$start") {
                        Group {
                            items.forEachIndexed { i, row ->
                                if (i > 0) InsetDivider()
                                LogItem(row)
                            }
                        }
                    }
                    item(key = "s$start") { Spacer(Modifier.height(6.dp)) }
                }
                item { Spacer(Modifier.height(24.dp)) }
            }
        }
    }
}

@Composable
private fun FilterRow(current: String, onPick: (String) -> Unit) {
    // The first option is "全部", followed by one chip per LogKind in declaration order.
    val options = listOf("全部") + LogKind.values().map { it.label }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        options.forEach { opt ->
            val on = opt == current
            Box(
                modifier = Modifier
                    .height(32.dp)
                    .background(if (on) Palette.accent else Palette.surface, RoundedCornerShape(6.dp))
                    .clickable { onPick(opt) }
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(opt, color = if (on) Palette.onButton else Palette.text, fontSize = 14.sp)
            }
        }
    }
}

@Composable
private fun LogItem(row: LogRow) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The fixed 44dp time column keeps the titles of all rows aligned.
        Text(fmtTime(row.at), modifier = Modifier.width(44.dp).padding(top = 2.dp), color = Palette.faint, fontSize = 13.sp)
        Column(modifier = Modifier.weight(1f)) {
            Text(
                row.title,
                color = if (row.kind == LogKind.REJECT || row.kind == LogKind.BYPASS) Palette.warn else Palette.text,
                fontSize = 16.sp,
                lineHeight = 22.sp,
            )
            // An empty sub line skips both the spacer and the text, so one-line rows stay compact.
            if (row.sub.isNotEmpty()) {
                Spacer(Modifier.height(3.dp))
                Text(row.sub, color = Palette.muted, fontSize = 13.sp, lineHeight = 18.sp)
            }
        }
    }
}

/**
 * Builds one row from each history, alt-log, abandon, reject and bypass record, then sorts them
 * all together by time.
 */
private fun buildRows(store: Store): List<LogRow> {
    val out = mutableListOf<LogRow>()
    store.history().forEach {
        val note = it.purposeText.trim()
        // Stays under 60000 ms show fixed text; longer stays are truncated to whole minutes, so
        // 150000 ms is passed as 2.
        val actual = if (it.stayMs >= 60_000L) fmtDuration(it.stayMs / 60000L) else "不到 1 分钟"
        out.add(
            LogRow(
                it.issuedAt, LogKind.PASS,
                "${targetLabel(it.packageName)} · ${note.ifBlank { "（没写）" }}",
                "说 ${it.declaredMinutes} 分钟 · 实际 $actual" + if (it.round > 1) " · 第 ${it.round} 轮" else "",
            ),
        )
    }
    store.altLogs().forEach {
        out.add(LogRow(it.at, LogKind.DONE, it.action, it.note.trim().ifBlank { "做完了" }))
    }
    store.abandons().forEach {
        // An abandon record of any other kind adds no row.
        when (it.kind) {
            "SURRENDER" -> out.add(LogRow(it.occurredAt, LogKind.SURRENDER, "让我帮关掉 · ${targetLabel(it.packageName)}"))
            "ABANDON" -> out.add(LogRow(it.occurredAt, LogKind.ABANDON, "直接退出 · ${targetLabel(it.packageName)}"))
        }
    }
    store.rejects().forEach {
        out.add(LogRow(it.occurredAt, LogKind.REJECT, "被驳回 · ${targetLabel(it.packageName)}", "「${it.rawText}」 · ${rejectText(it.reason)}"))
    }
    store.bypasses().forEach {
        out.add(LogRow(it.at, LogKind.BYPASS, "拦截页被切走 · ${targetLabel(it.packageName)}", "这一次没申报也没退出"))
    }
    // The 600-row cap is applied after the merge, so it keeps the 600 newest rows of any kind, and
    // the screen filter only narrows that set.
    return out.sortedByDescending { it.at }.take(600)
}

/**
 * Unknown reason codes are shown as they are, and a blank code falls back to a generic label.
 */
internal fun rejectText(reason: String) = when (reason) {
    "TOO_SHORT" -> "字数不够"
    "SYMBOL" -> "只有符号"
    "REPEAT" -> "重复的字凑数"
    "BLACKLIST" -> "敷衍词（看看 / 随便 / 刷两下）"
    "REPEAT_REASON" -> "同一个理由用过两次了"
    else -> reason.ifBlank { "不合格" }
}
