package app.beldevex.alt

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beldevex.ui.Gap
import app.beldevex.ui.Palette
import kotlinx.coroutines.delay

private fun timerLeft(state: MutableIntState): Int = state.intValue

private fun setTimerLeft(state: MutableIntState, value: Int) {
    state.intValue = value
}

@Composable
private fun TimerBody(seconds: Int, steps: List<String>, onFinish: () -> Unit) {
    // A negative start counts as zero. Nothing is keyed on seconds, so a later change to it does
    // not restart the count.
    val left = remember { mutableIntStateOf(seconds.coerceAtLeast(0)) }
    // Ticks down once per second, then reports the end of the countdown.
    LaunchedEffect(Unit) {
        while (timerLeft(left) > 0) {
            delay(1_000)
            setTimerLeft(left, timerLeft(left) - 1)
        }
        // Runs at once when the count starts at zero. If the composable leaves first, the
        // cancelled delay means this is never called.
        onFinish()
    }
    // With seconds at zero or below, the ring shows full, and dividing by zero is avoided. For
    // example, 15 left of 60 gives 0.25, a 90° sweep.
    val fraction = if (seconds <= 0) 1f else timerLeft(left).toFloat() / seconds
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(contentAlignment = Alignment.Center) {
            Canvas(modifier = Modifier.size(220.dp)) {
                val stroke = 10.dp.toPx()
                // The arc is inset by half the stroke on each side so the stroke stays inside the
                // canvas.
                val diameter = size.minDimension - stroke
                val offset = stroke / 2f
                drawArc(
                    color = Palette.stroke,
                    startAngle = -90f,
                    sweepAngle = 360f,
                    useCenter = false,
                    topLeft = Offset(offset, offset),
                    size = Size(diameter, diameter),
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
                if (fraction > 0f) {
                    drawArc(
                        color = Palette.accent,
                        startAngle = -90f,
                        sweepAngle = 360f * fraction,
                        useCenter = false,
                        topLeft = Offset(offset, offset),
                        size = Size(diameter, diameter),
                        style = Stroke(width = stroke, cap = StrokeCap.Round),
                    )
                }
            }
            Text(
                text = fmtClock(timerLeft(left)),
                color = Palette.text,
                fontSize = 44.sp,
            )
        }
        // The gap goes with the list, so no space is left when there are no steps.
        if (steps.isNotEmpty()) {
            Gap(26)
            StepsBody(steps)
        }
    }
}
