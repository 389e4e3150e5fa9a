/*
 * Renders a hold-to-talk input bar and a recording card, and turns raw pointer events into start,
 * cancel-arming, send and cancel callbacks. The bar and card hold no state of their own: holding,
 * cancelArmed and seconds come in as parameters, and holdToTalkGesture only reports changes
 * through callbacks. Each gesture calls onHoldStart on touch-down, then onCancelChange only when
 * the armed state flips, and ends with exactly one of onSend or onCancel. The card's bars animate
 * from an endless phase transition, and its timer text comes from clock.
 */
package app.beldevex.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.sin

/**
 * 按住说话 (hold-to-talk) bar. Pressing starts a hold via [onHoldStart]; dragging up
 * beyond the threshold arms cancel ([onCancelChange]); releasing calls [onSend], or
 * [onCancel] when cancel is armed or the pointer is lost.
 */
@Composable
fun HoldToTalkBar(
    label: String,
    holding: Boolean,
    cancelArmed: Boolean,
    onHoldStart: () -> Unit,
    onCancelChange: (Boolean) -> Unit,
    onSend: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier.fillMaxWidth().background(Palette.surfaceAlt).navigationBarsPadding()) {
        Box(Modifier.fillMaxWidth().height(hairline()).background(Palette.stroke))
        // The gesture modifier comes after the padding, so touches in the 12dp by 8dp margin
        // around the field do not start a hold.
        Box(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .height(40.dp)
                .background(
                    if (!holding) Palette.field
                    else if (cancelArmed) Palette.warn else Palette.button,
                    RoundedCornerShape(6.dp),
                )
                .holdToTalkGesture(onHoldStart, onCancelChange, onSend, onCancel),
            contentAlignment = Alignment.Center,
        ) {
            // The idle check wins over cancelArmed, so the bar shows label whenever holding is
            // false, whatever cancelArmed says.
            val text = when {
                !holding -> label
                cancelArmed -> "松开 取消"
                else -> "松开 发送"
            }
            Text(text, color = if (holding) Color.White else Palette.text, fontSize = 15.sp)
        }
    }
}

/** Hold-to-talk card — animated bars on a dark translucent panel, red when it'd cancel. */
@Composable
fun HoldToTalkCard(seconds: Int, cancelArmed: Boolean, modifier: Modifier = Modifier) {
    Box(
        modifier
            .background(Color(0xE6202020), RoundedCornerShape(10.dp))
            .padding(horizontal = 20.dp, vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // When cancel is armed, the bars stop following the wave and are drawn short and red.
            WaveBars(active = !cancelArmed)
            Spacer(Modifier.height(9.dp))
            Text(
                if (cancelArmed) "松开就取消" else "松开 发送",
                color = if (cancelArmed) Color(0xFFFF6B6B) else Color.White,
                fontSize = 16.sp,
            )
            Spacer(Modifier.height(3.dp))
            // The timer goes through clock, so 75 seconds reads "1:15".
            Text(
                if (cancelArmed) "这一遍不算" else "上滑取消 · ${clock(seconds)}",
                color = Color.White.copy(alpha = 0.55f), fontSize = 12.sp,
            )
        }
    }
}

/** Nine vertical bars riding a phase-shifted sine wave. */
@Composable
private fun WaveBars(active: Boolean) {
    // The phase sweeps linearly from 0 to 2π every 1200 ms and then restarts; since sin(2π) equals
    // sin(0), the wave does not jump at the wrap.
    val phase by rememberInfiniteTransition("hold")
        .animateFloat(0f, 2 * PI.toFloat(), infiniteRepeatable(tween(1200, easing = LinearEasing)), "phase")
    Canvas(Modifier.width(112.dp).height(24.dp)) {
        // The width is split into nine equal cells, and each bar takes 42% of its cell, centred in
        // it.
        val cell = size.width / 9f
        val bar = cell * 0.42f
        for (i in 0 until 9) {
            // Active heights run from 0.28 of the canvas (sin = -1) to the full height (sin = 1).
            // Each bar's phase is 0.62 rad ahead of the bar to its left, so the peak moves across
            // the row. Inactive bars stay at 0.24.
            val h = size.height * when {
                !active -> 0.24f
                else -> 0.28f + 0.72f * ((sin(phase + i * 0.62f) + 1f) / 2f)
            }
            // The y offset centres each bar vertically, and a corner radius of half the bar width
            // rounds its ends fully.
            drawRoundRect(
                color = if (active) Color.White else Color(0xFFFF6B6B),
                topLeft = Offset(i * cell + (cell - bar) / 2f, (size.height - h) / 2f),
                size = Size(bar, h),
                cornerRadius = CornerRadius(bar / 2f),
            )
        }
    }
}

fun Modifier.holdToTalkGesture(
    onHoldStart: () -> Unit,
    onCancelChange: (Boolean) -> Unit,
    onSend: () -> Unit,
    onCancel: () -> Unit,
): Modifier = pointerInput(Unit) {
    // The block is keyed on Unit, so it is not restarted when new callbacks are passed in and
    // keeps the ones it captured when it started.
    val cancelAt = 44.dp.toPx()
    awaitEachGesture {
        // With requireUnconsumed = false, a hold starts even if another handler has already
        // consumed the down event.
        val down = awaitFirstDown(requireUnconsumed = false)
        onHoldStart()
        var armed = false
        var released = false
        var pressed = true
        while (pressed) {
            // Only the pointer that started the hold is followed; other fingers are ignored. A
            // null result means that pointer is missing from the event, which ends the hold
            // without a release.
            val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id }
            if (change == null) {
                pressed = false
            } else if (change.pressed) {
                // Dragging up beyond the threshold arms cancel.
                val up = (change.position.y - down.position.y) < -cancelAt
                // onCancelChange fires only on a transition, so it alternates between true and
                // false and never repeats a value.
                if (up != armed) {
                    armed = up
                    onCancelChange(up)
                }
            } else {
                // The up event is consumed, and only this path sets released, which is what allows
                // a send.
                change.consume()
                released = true
                pressed = false
            }
        }
        // A lost pointer cancels, same as an armed release.
        if (!released || armed) onCancel() else onSend()
    }
}

/**
 * Minutes are not wrapped into hours, and seconds are zero-padded to two digits, so 125 gives
 * "2:05" and 3700 gives "61:40".
 */
private fun clock(seconds: Int): String = "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"
