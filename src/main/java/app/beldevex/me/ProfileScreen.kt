/*
 * Renders the profile tab: a tappable hero card with avatar, name, day and pass totals, a bio or
 * streak line and a mood pill, followed by statistics and settings rows. All figures are read from
 * the Store inside remember blocks keyed on version, so the caller must bump version after
 * changing the store, or the screen keeps showing old values. The private helpers daysSince,
 * cleanDays and latestMood do the counting that the composable only formats. Taps are not handled
 * here; they are passed to the callbacks.
 */
package app.beldevex.me

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.beldevex.alt.Mood
import app.beldevex.alt.Moods
import app.beldevex.data.Store
import app.beldevex.poem.normAction
import app.beldevex.ui.Cell
import app.beldevex.ui.Chevron
import app.beldevex.ui.Gap
import app.beldevex.ui.Group
import app.beldevex.ui.GroupGap
import app.beldevex.ui.MeAvatar
import app.beldevex.ui.PageBar
import app.beldevex.ui.Palette
import app.beldevex.ui.WxIconView
import app.beldevex.ui.fmtAgo
import app.beldevex.ui.fmtDuration

/**
 * watchedCount and permIssues come from the caller rather than the store, so they refresh on every
 * recomposition instead of waiting for version.
 */
@Composable
fun ProfileScreen(
    store: Store,
    /** 变化时重新计算下方按它缓存的数据。 */
    version: Int,
    watchedCount: Int,
    permIssues: Int,
    onStats: () -> Unit,
    onSettings: () -> Unit,
    /** 点 hero 卡片时调用。 */
    onPersonal: () -> Unit = {},
    /** 点心情 pill 时调用。*/
    onMood: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // 以下数据按 version 缓存，version 变化时重算。
    val totalDays = remember(version) {
        daysSince(store)
    }
    val totalPasses = remember(version) {
        store.totalPassCount()
    }
    val cleanDayCount = remember(version) {
        cleanDays(store)
    }
    val weekStayMin = remember(version) {
        // Integer division drops partial minutes, so 119_999 ms shows as 1 minute.
        store.weekStayMs(0) / 60_000L
    }
    val displayName = remember(version) {
        // A blank nickname, including one made only of spaces, falls back to a fixed default name.
        if (store.nickname.isBlank()) "废了么" else store.nickname
    }
    val displayBio = remember(version) {
        store.bio
    }
    val avatarPath = remember(version) {
        store.avatarPath
    }
    // 状态 pill：最新一条「记录此刻心情」的心情 + 时间。
    val latest: Pair<Mood, Long>? = remember(version) {
        // Null when there is no matching log, or when the newest one has no readable mood;
        // MoodPill then shows its add entry.
        latestMood(store)
    }

    Column(
        modifier = modifier.fillMaxSize(),
    ) {
        PageBar(title = "我")

        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Palette.surface)
                    .clickable { onPersonal() }
                    .padding(horizontal = 16.dp, vertical = 22.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MeAvatar(path = avatarPath, size = 64.dp)
                Spacer(Modifier.width(14.dp))
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(displayName, fontSize = 20.sp, color = Palette.text, lineHeight = 26.sp)
                    Gap(h = 6)
                    // hero 副文案：累计天数 · 拦截次数。
                    val hero = when {
                        // totalDays is 0 only when daysSince finds no first record; any real
                        // record yields at least 1, so this branch shows the totals from the first
                        // day on.
                        totalDays > 0 ->
                            "记了 $totalDays 天 · 拦了 $totalPasses 次"
                        else -> "还没开始记"
                    }
                    Text(hero, fontSize = 13.sp, color = Palette.muted)
                    // 签名为空时，改显示连续空窗天数。
                    if (displayBio.isBlank()) {
                        val bio = buildString {
                            // A streak of 0, meaning a pass today or an empty history, leaves the
                            // string empty, so the check below hides the whole line and its gap.
                            if (cleanDayCount > 0) append("已经 $cleanDayCount 天没进去过了")
                        }
                        if (bio.isNotEmpty()) {
                            Gap(h = 6)
                            Text(bio, fontSize = 12.sp, color = Palette.faint, maxLines = 1)
                        }
                    } else {
                        Gap(h = 6)
                        Text(displayBio, fontSize = 12.sp, color = Palette.faint, maxLines = 1)
                    }
                    Gap(h = 8)
                    // 状态 pill：最新一条心情打卡；没有则显示「+ 状态」入口。
                    MoodPill(latest?.first, latest?.second, onClick = onMood)
                }
                Chevron()
            }
            GroupGap()

            Group {
                Cell("数据统计", value = "本周已废 ${fmtDuration(weekStayMin)}", chevron = true, onClick = onStats)
            }
            GroupGap()
            Group {
                Cell(
                    "设置",
                    value = buildString {
                        append("监督 ")
                        append(watchedCount)
                        append(" 个")
                        // The permission note is added only for a positive count, so 0 issues
                        // gives just the watched count.
                        if (permIssues > 0) append(" · $permIssues 项权限待给")
                    },
                    chevron = true,
                    onClick = onSettings,
                )
            }
            Gap(h = 24)
        }
    }
}

/** 心情 pill：有心情 = 图标 + label（有时间时再加 "·" + 相对时间）；
 *  没心情 = 「+ 状态」。13dp 圆角胶囊，点击触发 onClick。 */
@Composable
private fun MoodPill(mood: Mood?, at: Long?, onClick: () -> Unit) {
    val tint: Color? = if (mood != null) {
        // In dark mode the icon tint is blended 45% toward white so it stays readable, while the
        // background below keeps the raw tint at 22% alpha, against 10% in light mode.
        if (Palette.dark) lerp(mood.tint, Color.White, 0.45f) else mood.tint
    } else {
        null
    }
    val pillBg = if (mood != null && tint != null) {
        mood.tint.copy(alpha = if (Palette.dark) 0.22f else 0.10f)
    } else {
        Palette.surfaceAlt
    }
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(13.dp))
            .background(pillBg)
            .clickable { onClick() }
            .padding(horizontal = 9.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (mood != null && tint != null) {
            WxIconView(
                icon = mood.icon,
                tint = tint,
                size = 15.dp,
            )
            Spacer(Modifier.width(5.dp))
            Text(mood.label, fontSize = 13.sp, color = Palette.text)
            // A mood can show without a time; the separator and the relative time are drawn only
            // when at is present.
            if (at != null) {
                Spacer(Modifier.width(5.dp))
                Text("·", fontSize = 12.sp, color = Palette.faint)
                Spacer(Modifier.width(5.dp))
                Text(fmtAgo(at), fontSize = 12.sp, color = Palette.muted)
            }
        } else {
            Text("+ 状态", fontSize = 13.sp, color = Palette.muted)
        }
    }
}

/** 找最新一条「记录此刻心情」记录（按归一化后的 action 过滤），解析出心情和时间。 */
private fun latestMood(store: Store): Pair<Mood, Long>? {
    // Matching on the normalized action lets variant spellings of the same action count as mood
    // entries.
    val entries = store.altLogs().filter { normAction(it.action) == "记录此刻心情" }
    // Picks the log with the largest timestamp; an empty list ends the search with null.
    val latest = entries.maxByOrNull { it.at } ?: return null
    // If the newest entry's note yields no mood, the search stops here and does not fall back to
    // older entries.
    val mood = Moods.split(latest.note).first ?: return null
    return mood to latest.at
}

private fun daysSince(store: Store): Int {
    val first = store.firstRecordAt()
    // A missing first record, shown as zero or a negative time, counts as no days recorded.
    if (first <= 0L) return 0
    val today = store.dayStartOf(0)
    // Counts the days the first record's day started before today, rounded up, plus one so the
    // first day counts. A first record 2.5 days before today's start gives 3 + 1 = 4, one made
    // yesterday evening 1 + 1 = 2, and one made earlier today 0 + 1 = 1.
    return ((today - first + 86_399_999L) / 86_400_000L).toInt() + 1
}

/** 连续空窗：今天往回数，每天看「至少 1 条 PassRecord」；遇到有记录的那天即终止，
 *  返回已数到的空白天数。最多往前翻 400 天。*/
private fun cleanDays(store: Store): Int {
    val all = store.history()
    if (all.isEmpty()) return 0
    // Day i is the window [today's start − i days, + 1 day), so i = 0 checks today. If the latest
    // pass was yesterday, day 0 misses and day 1 hits, giving a streak of 1.
    for (i in 0 until 400) {
        val dayStart = store.dayStartOf(0) - i * 86_400_000L
        val dayEnd = dayStart + 86_400_000L
        // until makes each window half-open, so a pass exactly at midnight counts for the day it
        // starts.
        val hit = all.any { it.issuedAt in dayStart until dayEnd }
        if (hit) return i
    }
    // Reached only when none of the 400 days has a pass, so older gaps are not counted and the
    // streak is capped at 400.
    return 400
}
