/*
 * Renders the detail page for one Moment, which is a day summary, a repeated action or an app. A
 * fixed header bar sits above a scrolling column, which holds a shared MomentHeader and then one
 * body chosen by the Moment's subtype. Each body lays out grouped stat blocks through
 * TwoCol/NumCell, bar strips, or MixBar/Legend. ActionBody is the only part that reads the Store,
 * and the version argument is the signal that tells it to read again.
 */
package app.beldevex.circle

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beldevex.targetLabel
import app.beldevex.data.Store
import app.beldevex.poem.normAction
import app.beldevex.ui.AppAvatar
import app.beldevex.ui.Avatar
import app.beldevex.ui.Group
import app.beldevex.ui.GroupGap
import app.beldevex.ui.GroupHeader
import app.beldevex.ui.InsetDivider
import app.beldevex.ui.PageBar
import app.beldevex.ui.Palette
import app.beldevex.ui.dayStartOfMillis
import app.beldevex.ui.fmtAgo
import app.beldevex.ui.fmtDayLabel
import app.beldevex.ui.fmtDuration
import app.beldevex.ui.fmtTime
import app.beldevex.ui.hairline

@Composable
fun CircleDetailScreen(
    store: Store, moment: Moment, version: Int,
    onBack: () -> Unit, modifier: Modifier = Modifier,
) {
    // A when expression without else must cover every Moment subtype, so a new subtype needs a
    // branch here and in the body switch below.
    val title = when (moment) {
        is DayMoment -> moment.dayName
        is ActionMoment -> moment.name
        is AppMoment -> moment.name
    }
    Column(modifier.fillMaxSize().background(Palette.bg)) {
        PageBar(title, onBack)
        // Hairline rule under the bar; it stays outside the scroll column, so it does not scroll
        // away with the content.
        Box(Modifier.fillMaxWidth().height(hairline()).background(Palette.stroke))
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            MomentHeader(moment)
            when (moment) {
                is DayMoment -> DayBody(moment)
                is ActionMoment -> ActionBody(store, moment, version)
                is AppMoment -> AppBody(moment)
            }
            // Bottom breathing room so the last group is not flush with the screen edge when
            // scrolled to the end.
            Spacer(Modifier.height(24.dp))
        }
    }
}

// —— 顶上那块：谁、说了什么、什么时候 ——
@Composable
private fun MomentHeader(moment: Moment) {
    // The avatar follows the subtype: AppMoment gets the app's icon from its package, ActionMoment
    // a name-based avatar, and DayMoment a fixed glyph tinted with the accent colour.
    Row(Modifier.fillMaxWidth().background(Palette.surface).padding(16.dp)) {
        when (moment) {
            is AppMoment -> AppAvatar(moment.pkg, moment.name, 42.dp)
            is ActionMoment -> Avatar(moment.name, 42.dp)
            is DayMoment -> Avatar("废", 42.dp, Palette.accent)
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(moment.name, color = Palette.quiet, fontSize = 15.sp,
                fontWeight = FontWeight.Medium, lineHeight = 20.sp)
            Spacer(Modifier.height(6.dp))
            Text(moment.body, color = Palette.text, fontSize = 16.sp, lineHeight = 24.sp)
            Spacer(Modifier.height(10.dp))
            // Day moments have no single instant, so they show the fixed today label or their day
            // name; the other two show relative time from at.
            val time = when (moment) {
                is DayMoment -> if (moment.isToday) "今天" else moment.dayName
                else -> fmtAgo(moment.at)
            }
            Text(time, color = Palette.faint, fontSize = 12.sp)
        }
    }
}

// —— 一天的账：就干了这几件事，具体是哪几件 ——
@Composable
private fun DayBody(moment: DayMoment) {
    val s = moment.stat
    // Integer division in minutes, guarded against zero passes. For example, 45 minutes over 4
    // passes gives 11, and 3 minutes over 4 passes gives 0.
    val avg = if (s.pass > 0) s.minutes / s.pass else 0L

    GroupGap(); GroupHeader("这一天的账")
    Group {
        // The second note has three cases. A nonzero average is shown as a duration, a zero
        // average with stayMs > 0 means every stay rounded below a minute, and otherwise nothing
        // was entered.
        TwoCol(
            Triple("实际停留", fmtDuration(s.minutes), "只算真正待在里面"),
            Triple("申报", "${s.pass} 次", if (avg > 0) "平均每次 ${fmtDuration(avg)}" else if (s.stayMs > 0) "平均每次不到 1 分钟" else "没进去过"),
        )
        InsetDivider(16.dp)
        // Accuracy is a fraction, and toInt truncates it: 0.876 shows as 87%. Drift is shown
        // against the pass count, as in 2/5.
        TwoCol(
            Triple("自述准确率", "${(s.accuracy * 100).toInt()}%", "说的 ÷ 实际待的"),
            Triple("目的漂移", "${s.drift}/${s.pass}", "回来接着刷"),
        )
    }

    // 分选占比
    if (s.rescue + s.surrender + s.direct > 0) {
        // The section is skipped when all three exit counts are zero, so MixBar never sees an
        // all-empty bar.
        GroupGap(); GroupHeader("走的时候")
        Group {
            Column(Modifier.padding(16.dp)) {
                MixBar(s.rescue, s.surrender, s.direct)
            }
        }
    }

    // 时间去了哪
    if (moment.apps.isNotEmpty()) {
        GroupGap(); GroupHeader("时间去哪了")
        Group {
            moment.apps.forEachIndexed { i, a ->
                if (i > 0) InsetDivider(16.dp)
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // The label comes from targetLabel on the package rather than from the entry,
                    // and it feeds both the avatar and the text.
                    AppAvatar(a.pkg, targetLabel(a.pkg), 28.dp)
                    Spacer(Modifier.width(10.dp))
                    Text(targetLabel(a.pkg), color = Palette.text, fontSize = 16.sp)
                    Spacer(Modifier.weight(1f))
                    // stayMs is cut to whole minutes before formatting. 150000 ms becomes 2, so
                    // stays under a minute show as zero minutes.
                    Text(
                        "${fmtDuration(a.stayMs / 60_000L)} · ${a.pass} 次",
                        color = Palette.muted, fontSize = 14.sp,
                    )
                }
            }
        }
    }

    // 做成了什么
    if (moment.acts.isNotEmpty()) {
        GroupGap(); GroupHeader("做成了什么")
        Group {
            // Each entry is destructured as a (name, count) pair, in the order moment.acts
            // supplies.
            moment.acts.forEachIndexed { i, (name, cnt) ->
                if (i > 0) InsetDivider(16.dp)
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(name, color = Palette.text, fontSize = 16.sp)
                    Spacer(Modifier.weight(1f))
                    Text("$cnt 次", color = Palette.muted, fontSize = 14.sp)
                }
            }
        }
    }

    // 一天里什么都没有时，也明说
    if (s.pass <= 0 && s.alt <= 0 && moment.apps.isEmpty()) {
        // This block shows only when there were no passes, no alternatives and no app entries. A
        // run of two or more quiet days before this one gets its own wording with the count.
        GroupGap()
        Group {
            Column(Modifier.padding(16.dp)) {
                val t = if (moment.quietBefore >= 2)
                    "之前已经连着 ${moment.quietBefore} 天没进来过。"
                else "这一天什么都没发生。"
                Text(t, color = Palette.muted, fontSize = 14.sp, lineHeight = 21.sp)
            }
        }
    }
}

// —— 一件事的账：做没做完，和别的日子比着怎样 ——
@Composable
private fun ActionBody(store: Store, moment: ActionMoment, version: Int) {
    // The query is cached per action and version. A change to version is the only thing that makes
    // this re-read store.altLogs() for the same action, so without a version bump newly written
    // logs would not appear.
    val logs = remember(moment.action, version) {
        // Raw action strings go through normAction before comparison, so variant spellings that
        // normalise to moment.action count as the same action. Newest entries come first.
        store.altLogs()
            .filter { normAction(it.action) == moment.action }
            .sortedByDescending { it.at }
    }

    GroupGap(); GroupHeader("近十四天")
    Group {
        Column(Modifier.padding(16.dp)) {
            Row(Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.Top) {
                // One cell per entry in moment.recent, each an equal-weight slot. The axis labels
                // below mark the left end as 13 days ago and the right as today, so the list is
                // read oldest to newest.
                for (hit in moment.recent) {
                    Box(Modifier.weight(1f).height(26.dp)
                        .background(
                            if (hit) Palette.accent else Palette.surfaceAlt,
                            RoundedCornerShape(3.dp),
                        ))
                }
            }
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth()) {
                Text("13 天前", color = Palette.faint, fontSize = 11.sp)
                Spacer(Modifier.weight(1f))
                Text("今天", color = Palette.faint, fontSize = 11.sp)
            }
        }
    }

    GroupGap(); GroupHeader("这份账")
    Group {
        TwoCol(
            Triple("累计", "${moment.total} 次", "做到底的才算"),
            Triple("连续", "${moment.streakDays} 天", if (moment.streakDays > 0) "到今天还没断" else "今天还没做"),
        )
        InsetDivider(16.dp)
        TwoCol(
            Triple("近七天", "${moment.last7} 次", "往前推七天"),
            Triple("前七天", "${moment.prev7} 次", "再往前推七天"),
        )
    }

    if (logs.isNotEmpty()) {
        GroupGap(); GroupHeader("每一次")
        Group {
            // Only the newest 20 logs are drawn; the footer below tells the user when more exist.
            logs.take(20).forEachIndexed { i, it ->
                if (i > 0) InsetDivider(16.dp)
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
                    Column(Modifier.weight(1f)) {
                        // Blank or whitespace-only notes fall back to a fixed completion text.
                        Text(it.note.trim().ifBlank { "做完了" },
                            color = Palette.text, fontSize = 15.sp, lineHeight = 21.sp)
                        Spacer(Modifier.height(3.dp))
                        Text(
                            fmtDayLabel(dayStartOfMillis(it.at)).substringBefore(" ") +
                                " " + fmtTime(it.at),
                            color = Palette.faint, fontSize = 12.sp,
                        )
                    }
                }
            }
            if (logs.size > 20) {
                InsetDivider(16.dp)
                Text("只显示最近 20 次", color = Palette.faint, fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp))
            }
        }
    }
}

// —— 一个应用的账：近十四天，每天在里面待了多少 ——
@Composable
private fun AppBody(moment: AppMoment) {
    // The tallest day sets the scale. It is floored at 1 so the division below never uses zero,
    // and an empty list also gives 1.
    val max = moment.days14.maxOrNull()?.coerceAtLeast(1L) ?: 1L
    GroupGap(); GroupHeader("近十四天")
    Group {
        Column(Modifier.padding(16.dp)) {
            Row(Modifier.fillMaxWidth().height(96.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Bottom) {
                for (v in moment.days14) {
                    // Each bar is scaled against the max and clamped to 0..1. With a max of 60, a
                    // value of 30 gives a rate of 0.5 and a 44 dp bar, out of 88 dp inside the 96
                    // dp row.
                    val rate = (v.toFloat() / max).coerceIn(0f, 1f)
                    // A zero or negative value still draws a 3 dp stub in the stroke colour, so
                    // empty days stay visible as slots. Bars are bottom-aligned by the Row.
                    Box(Modifier.weight(1f)
                        .height(if (rate <= 0f) 3.dp else (88 * rate).dp)
                        .background(
                            if (rate <= 0f) Palette.stroke else Palette.accent.copy(alpha = 0.55f),
                            RoundedCornerShape(3.dp),
                        ))
                }
            }
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth()) {
                Text("13 天前", color = Palette.faint, fontSize = 11.sp)
                Spacer(Modifier.weight(1f))
                Text("今天", color = Palette.faint, fontSize = 11.sp)
            }
        }
    }

    GroupGap(); GroupHeader("这份账")
    Group {
        // stayMs values are converted to whole minutes the same way as in DayBody before
        // fmtDuration.
        TwoCol(
            Triple("近七天", fmtDuration(moment.stayMs7 / 60_000L), "真正待在里面"),
            Triple("前七天", fmtDuration(moment.stayMsPrev7 / 60_000L), "再往前推七天"),
        )
        InsetDivider(16.dp)
        TwoCol(
            Triple("进去", "${moment.pass7} 次", "近七天"),
            Triple("最近一次", fmtAgo(moment.lastAt), "最后一次被拦"),
        )
    }
}

// 两列数字，中间一条细线隔开
@Composable
private fun TwoCol(
    left: Triple<String, String, String>,
    right: Triple<String, String, String>,
) {
    // IntrinsicSize.Min gives the row the height of its taller cell. Without it, the fillMaxHeight
    // divider inside a vertically scrolling parent would have no bounded height to match.
    Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
        NumCell(left, Modifier.weight(1f))
        Box(Modifier.width(hairline()).fillMaxHeight().background(Palette.stroke))
        NumCell(right, Modifier.weight(1f))
    }
}

@Composable
private fun NumCell(cell: Triple<String, String, String>, modifier: Modifier = Modifier) {
    // The Triple is read positionally as label, value, note; every caller builds it in that order.
    val (label, value, note) = cell
    Column(modifier.padding(horizontal = 16.dp, vertical = 14.dp)) {
        Text(label, color = Palette.muted, fontSize = 13.sp)
        Spacer(Modifier.height(6.dp))
        Text(value, color = Palette.text, fontSize = 21.sp, lineHeight = 27.sp)
        Spacer(Modifier.height(3.dp))
        Text(note, color = Palette.faint, fontSize = 11.sp, lineHeight = 15.sp)
    }
}

// 三种离开方式的比例条，下面配图例
@Composable
private fun MixBar(rescue: Int, surrender: Int, direct: Int) {
    // The total is floored at 1 as a divide-by-zero guard, although the caller only calls this
    // with a positive sum. The three fractions then sum to 1, so the segments fill the whole bar.
    val total = (rescue + surrender + direct).coerceAtLeast(1)
    Row(Modifier.fillMaxWidth().height(8.dp)
        .background(Palette.surfaceAlt, RoundedCornerShape(4.dp))) {
        // A segment is added only for a positive count, because Compose rejects a weight of zero.
        // With counts 3, 1 and 0, the bar splits 0.75 and 0.25 and has no third segment.
        if (rescue > 0) Box(Modifier.weight(rescue.toFloat() / total).fillMaxHeight()
            .background(Palette.accent))
        if (surrender > 0) Box(Modifier.weight(surrender.toFloat() / total).fillMaxHeight()
            .background(Palette.warn))
        if (direct > 0) Box(Modifier.weight(direct.toFloat() / total).fillMaxHeight()
            .background(Palette.faint))
    }
    Spacer(Modifier.height(12.dp))
    Row(Modifier.fillMaxWidth()) {
        // Legend entries follow the same presence rule as the segments, and the entries shown
        // share the width equally, whatever their counts.
        if (rescue > 0) Legend("换成了别的事 $rescue", Palette.accent, Modifier.weight(1f))
        if (surrender > 0) Legend("让它帮关 $surrender", Palette.warn, Modifier.weight(1f))
        if (direct > 0) Legend("直接关 $direct", Palette.faint, Modifier.weight(1f))
    }
}

@Composable
private fun Legend(text: String, color: Color, modifier: Modifier = Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(6.dp).background(color, RoundedCornerShape(3.dp)))
        Spacer(Modifier.width(6.dp))
        // Held to one line so that uneven label lengths cannot make the legend row grow taller.
        Text(text, color = Palette.muted, fontSize = 11.sp, maxLines = 1)
    }
}
