package app.beldevex.alt

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import androidx.compose.ui.unit.sp
import app.beldevex.data.Store
import app.beldevex.ui.Btn
import app.beldevex.ui.BtnKind
import app.beldevex.ui.Gap
import app.beldevex.ui.KTheme
import app.beldevex.ui.Palette
import app.beldevex.ui.WxIconView
import app.beldevex.ui.groupColor
import kotlinx.coroutines.delay

// ───────── 舒尔特方格 ─────────
@Composable
private fun SchulteBody(totalCells: Int, onDone: (elapsedMs: Int, mistakes: Int) -> Unit, onClick: () -> Unit) {
    // 每次重开 round 加一，下面的状态随之重置
    var round by remember { mutableIntStateOf(0) }
    // Each round re-shuffles 1..totalCells. Every remember(round) below resets when round
    // increments.
    val numbers = remember(round) { List(totalCells) { it + 1 }.shuffled() }
    var expected by remember(round) { mutableIntStateOf(1) }
    var startTime by remember(round) { mutableStateOf(0L) }
    var now by remember(round) { mutableStateOf(0L) }
    var mistakes by remember(round) { mutableIntStateOf(0) }
    var lastTapped by remember(round) { mutableIntStateOf(-1) }
    var elapsedMs by remember(round) { mutableIntStateOf(0) }
    val finished = expected > totalCells

    fun tap(n: Int) {
        // Taps after the last number are ignored, so onDone fires only once per round.
        if (finished) return
        // The clock starts on the first tap, not when the grid appears. A startTime of 0L means no
        // tap yet.
        if (startTime == 0L) startTime = System.currentTimeMillis()
        if (n == expected) {
            expected++
            if (expected > totalCells) {
                // The elapsed time is captured once here, so the finished display stays frozen
                // instead of following now.
                elapsedMs = (System.currentTimeMillis() - startTime).toInt()
                onDone(elapsedMs, mistakes)
            }
        } else { mistakes++; lastTapped = n }
    }

    // The effect restarts whenever finished changes, so the loop exits once the round is done. It
    // also restarts on a new round, so ticking resumes. It ticks every 100 ms.
    LaunchedEffect(round, finished) {
        while (!finished) { delay(100); now = System.currentTimeMillis() }
    }

    // now lags by up to 100 ms, and is 0 before the first tick, so the difference can be negative
    // right after the first tap. It is clamped to 0.
    val shownMs = if (finished) elapsedMs else if (startTime == 0L) 0 else (now - startTime).coerceAtLeast(0L).toInt()

    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
        Text(
            "点下一个是 ${if (finished) "✓ 完成" else expected} · 用时 ${"%.1f".format(shownMs / 1000.0)} 秒 · 错 $mistakes",
            color = KTheme.faint, fontSize = 13.sp)
        Gap(16)
        BoxWithConstraints(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
            // The grid is cols × cols. Up to 9 cells gives 3, up to 16 gives 4, and anything
            // larger gives 5.
            val cols = if (totalCells <= 9) 3 else if (totalCells <= 16) 4 else 5
            val gap = 8
            // Cell side is whole dp. For example, at 400dp wide with 4 cols: (340 - 3·8) / 4 =
            // 79dp.
            val side = (min(maxWidth, 340.dp).value.toInt() - gap * (cols - 1)) / cols
            Column(verticalArrangement = Arrangement.spacedBy(gap.dp), modifier = Modifier.padding(horizontal = 8.dp)) {
                for (r in 0 until cols) {
                    Row(horizontalArrangement = Arrangement.spacedBy(gap.dp)) {
                        for (c in 0 until cols) {
                            val idx = r * cols + c
                            // Slots beyond the cell count stay empty. For example, 10 cells in a
                            // 4×4 grid leave 6 spacers.
                            if (idx >= numbers.size) {
                                Spacer(Modifier.size(side.dp))
                            } else {
                                val n = numbers[idx]
                                val tapped = n < expected || n == lastTapped && finished
                                val color = if (tapped) Palette.mutedBg else Palette.card2
                                Box(Modifier.size(side.dp)
                                    .background(color, RoundedCornerShape(8.dp))
                                    .border(
                                        if (n == lastTapped && !finished) 2.dp else 0.dp,
                                        if (n == lastTapped && !finished) KTheme.warn else Color.Unspecified,
                                        RoundedCornerShape(8.dp)
                                    )
                                    .clickable { tap(n) },
                                    contentAlignment = Alignment.Center) {
                                    Text(n.toString(), color = if (tapped) KTheme.faint else Palette.text,
                                        fontSize = 16.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }
                }
            }
        }
        Gap(16)
        if (finished) {
            Text("用时 ${"%.1f".format(elapsedMs / 1000.0)} 秒 · 失误 $mistakes",
                color = KTheme.brand, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // Incrementing round resets all per-round state before the caller is told.
            Gap(12); Btn("再来一次", height = 48, fontSize = 15, onClick = { round++; onClick() })
        } else Btn("重新开始", kind = BtnKind.Secondary, height = 40, fontSize = 13, onClick = { round++; onClick() })
    }
}

// ── 按 action 从日志备注里找最佳用时 ──
private fun bestSchulteSec(store: Store, action: String): Int? {
    val logs = store.altLogs().filter { it.action == action }
    // This takes the first run of digits after "用时", so a note with "12.3" yields 12. The result
    // is null when no log matches.
    return logs.mapNotNull { l -> Regex("""用时\s*([0-9]+)""").find(l.note)?.groupValues?.get(1)?.toIntOrNull() }.minOrNull()
}

// ───────── 步骤页 ─────────
@Composable
private fun StepsPage(spec: AltSpec, times: Int) {
    // 顶部大图标（按 group 配色 + 淡背景）
    val color = groupColor(spec.group)
    Column(horizontalAlignment = Alignment.CenterHorizontally,
           modifier = Modifier.fillMaxWidth()) {
        Box(
            modifier = Modifier.size(76.dp).background(color.copy(alpha = if (Palette.dark) 0.22f else 0.10f), RoundedCornerShape(20.dp)),
            contentAlignment = Alignment.Center) {
            WxIconView(spec.icon, tint = color, size = 36.dp)
        }
        // intro（如果有）
        if (spec.intro.isNotBlank()) {
            Gap(16)
            Text(spec.intro, modifier = Modifier.fillMaxWidth(), color = Palette.text, fontSize = 16.sp,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center, lineHeight = 24.sp)
        }
        if (times > 0) {
            Gap(if (spec.intro.isBlank()) 14 else 6)
            // times counts earlier completions today, so this one is times + 1.
            Text("今天第 ${times + 1} 次", color = Palette.faint, fontSize = 12.sp)
        }
        if (spec.steps.isNotEmpty()) {
            Gap(20)
            StepsBody(spec.steps)
        }
    }
}
