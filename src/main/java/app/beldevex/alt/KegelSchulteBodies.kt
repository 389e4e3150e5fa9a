/*
 * Two exercise screens driven by Compose state. KegelBody runs a timed loop inside one
 * LaunchedEffect. The loop flips a squeeze flag and a round counter, and it calls onFinish once
 * the loop ends. SchulteBody shows a shuffled grid of 1..25 that must be tapped in ascending
 * order. All per-attempt state is remembered under the attempt counter, so bumping that counter
 * resets the board, clock, errors and flash together; one effect ticks the clock while a run is in
 * progress and another clears the wrong-tap highlight.
 */
package app.beldevex.alt

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beldevex.ui.Gap
import app.beldevex.ui.Palette
import kotlinx.coroutines.delay

@Composable
internal fun KegelBody(rounds: Int, onFinish: () -> Unit) {
    var squeeze by remember { mutableStateOf(true) }
    var count by remember { mutableIntStateOf(1) }
    // Rounds below 1 are raised to 1, so rounds = 0 still runs one 9-second cycle before onFinish,
    // and rounds = 3 takes 27 s.
    val total = rounds.coerceAtLeast(1)
    // Each round: squeeze for 5 s, then relax for 4 s.
    LaunchedEffect(Unit) {
        for (i in 1..total) {
            count = i
            squeeze = true
            delay(5000L)
            squeeze = false
            delay(4000L)
        }
        onFinish()
    }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .size(200.dp)
                .background(
                    if (squeeze) Palette.accent.copy(alpha = 0.18f) else Palette.surface,
                    RoundedCornerShape(100.dp)
                )
                .border(
                    2.dp,
                    if (squeeze) Palette.accent else Palette.stroke,
                    RoundedCornerShape(100.dp)
                ),
            contentAlignment = Alignment.Center
        ) {
            // The label and colors follow the squeeze flag, so they change exactly at each delay
            // boundary of the loop above.
            Text(
                if (squeeze) "\u6536 \u7d27" else "\u653e \u677e",
                color = if (squeeze) Palette.accent else Palette.muted,
                fontSize = 30.sp
            )
        }
        Gap(16)
        // count is set at the start of each round, so it shows 1 through total.
        Text("\u7b2c $count / $total \u6b21", color = Palette.muted, fontSize = 14.sp)
    }
}

@Composable
internal fun SchulteBody(bestSec: Int?, onFinish: (Int, Int) -> Unit, onRestart: () -> Unit) {
    val total = 25
    // Only the restart button bumps this counter; every remember below that is keyed on it is
    // rebuilt, giving a new shuffle and zeroed counters.
    val attempt = remember { mutableIntStateOf(0) }
    val cells = remember(attempt.intValue) { (1..total).shuffled() }
    // This is the value the player must tap next. After the last cell it reaches total + 1, which
    // is what marks the run finished.
    val next = remember(attempt.intValue) { mutableIntStateOf(1) }
    // Zero means not started; the timer effect, the elapsed display and the hint text all test for
    // this value.
    val startedAt = remember(attempt.intValue) { mutableStateOf(0L) }
    val now = remember(attempt.intValue) { mutableStateOf(0L) }
    val errors = remember(attempt.intValue) { mutableIntStateOf(0) }
    val flashed = remember(attempt.intValue) { mutableIntStateOf(0) }
    // Holds the finish duration in milliseconds, written once when the last cell is tapped and
    // shown on the result screen.
    val finishMs = remember(attempt.intValue) { mutableIntStateOf(0) }
    val finished = next.intValue > total
    // For example, now 12 345 ms after startedAt gives 12.345, shown as 12.3.
    val elapsedSec = if (startedAt.value == 0L) 0f else (now.value - startedAt.value) / 1000f

    // Restarts whenever startedAt changes, so it idles until the first correct tap, then samples
    // the clock every 100 ms. It writes now once more before checking for the end, then stops
    // after the last cell.
    LaunchedEffect(attempt.intValue, startedAt.value) {
        if (startedAt.value == 0L) return@LaunchedEffect
        while (true) {
            now.value = System.currentTimeMillis()
            if (next.intValue > total) break
            delay(100)
        }
    }
    // Clears the wrong-tap highlight 240 ms after it is set. Tapping the same wrong cell again
    // before then leaves the key unchanged, so no new delay starts.
    LaunchedEffect(flashed.intValue) {
        if (flashed.intValue != 0) { delay(240); flashed.intValue = 0 }
    }

    // The result view replaces the board once next passes total. The effects above are still
    // registered, so the ticker sees the end and stops.
    if (finished) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Gap(18)
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    "%.1f".format(finishMs.intValue / 1000f),
                    fontSize = 56.sp,
                    fontWeight = FontWeight.Light,
                    color = Palette.text,
                )
                Text(" 秒", fontSize = 16.sp, color = Palette.muted,
                    modifier = Modifier.padding(bottom = 12.dp))
            }
            Gap(6)
            Text(
                if (errors.intValue == 0) "$total 格 · 一次没错" else "$total 格 · 点错 ${errors.intValue} 次",
                fontSize = 14.sp,
                color = Palette.muted,
            )
            if (bestSec != null) {
                Gap(4)
                // Integer division drops the fraction. 18 900 ms gives 18, which counts as faster
                // than a best of 19, while 19 900 ms gives 19, which does not.
                val faster = finishMs.intValue / 1000 < bestSec
                Text(
                    if (faster) "比之前最好的 $bestSec 秒还快" else "之前最好 $bestSec 秒",
                    fontSize = 12.sp,
                    color = if (faster) Palette.accent else Palette.faint,
                )
            }
            Gap(16)
            // onRestart runs before the attempt bump, and the bump then discards this attempt's
            // remembered state.
            TextButton(onClick = { onRestart(); attempt.intValue++ }) { Text("再来一次") }
        }
        return
    }

    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text("下一个", fontSize = 11.sp, color = Palette.faint)
            Text(
                "${next.intValue}",
                fontSize = 26.sp,
                fontWeight = FontWeight.Medium,
                color = Palette.accent,
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            Text("用时", fontSize = 11.sp, color = Palette.faint)
            Text("%.1f 秒".format(elapsedSec), fontSize = 20.sp, color = Palette.text)
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth().aspectRatio(1f),
    ) {
        // Cells are split into rows of SCHULTE_SIDE in shuffled order, and each row and cell takes
        // an equal weight of the square area.
        cells.chunked(SCHULTE_SIDE).forEach { rowCells ->
            Row(
                modifier = Modifier.fillMaxWidth().weight(1f),
            ) {
                rowCells.forEach { value ->
                    val isDone = value < next.intValue
                    val isFlashed = flashed.intValue == value
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .padding(3.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(
                                when {
                                    isFlashed -> Palette.warn.copy(alpha = 0.22f)
                                    isDone -> Palette.surfaceAlt
                                    else -> Palette.surface
                                }
                            )
                            .clickable {
                                // finished is read from the composition that built this lambda.
                                if (!finished) {
                                    if (value == next.intValue) {
                                        // The first correct tap starts the clock
                                        if (startedAt.value == 0L) startedAt.value = System.currentTimeMillis()
                                        // Only the tap on total records the time and reports it,
                                        // together with the error count, before next moves past
                                        // total.
                                        if (value == total) {
                                            finishMs.intValue = (System.currentTimeMillis() - startedAt.value).toInt()
                                            onFinish(finishMs.intValue, errors.intValue)
                                        }
                                        next.intValue++
                                    } else {
                                        // Every wrong tap is counted, including taps before the
                                        // clock starts, and next never moves back.
                                        errors.intValue++
                                        flashed.intValue = value
                                    }
                                }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "$value",
                            fontSize = 21.sp,
                            fontWeight = if (isDone) FontWeight.Normal else FontWeight.Medium,
                            color = if (isDone) Palette.faint else Palette.text,
                        )
                    }
                }
            }
        }
    }

    Gap(10)
    Text(
        when {
            // The hint is chosen in order: not started first, then error-free, then the running
            // error count.
            startedAt.value == 0L -> "从 1 开始，点第一个就开表"
            errors.intValue == 0 -> "点错就接着找，不用回头"
            else -> "点错 ${errors.intValue} 次 · 接着往下点"
        },
        fontSize = 12.sp,
        color = Palette.faint,
    )
}
