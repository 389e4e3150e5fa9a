/*
 * Gates voice input behind the microphone permission and draws the glyph that marks it. The gate
 * returns a plain lambda for tap handlers, and the permission result re-enters through the
 * launcher callback. The glyph builds its infinite transition only while playing is true, and
 * scales all drawing from the canvas's shorter side.
 */
package app.beldevex.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

// Shared Compose pieces for voice input: a RECORD_AUDIO permission gate ([rememberMicGate]) and an
// animated voice glyph ([VoiceGlyph]) that pulses while playing and rests at alpha 1 otherwise.

/** Returns a start action that runs [onReady] once RECORD_AUDIO is granted, requesting it if needed. */
@Composable
fun rememberMicGate(onReady: () -> Unit): () -> Unit {
    val ctx = LocalContext.current
    // Runs onReady only if the user grants the permission.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) onReady()
    }
    // Keyed on all three inputs so the action never calls a stale onReady, though a fresh lambda
    // passed on each recomposition rebuilds it every time.
    return remember(ctx, onReady, launcher) {
        {
            // Checked on each tap rather than once, since the grant can be revoked between taps.
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                onReady()
            } else {
                // On denial nothing runs, because the callback above acts only on granted.
                launcher.launch(Manifest.permission.RECORD_AUDIO)
            }
        }
    }
}

/** The shared voice glyph, drawn on a 24-unit grid; its alpha pulses while [playing]. */
@Composable
fun VoiceGlyph(
    playing: Boolean,
    tint: Color,
    size: Dp = 18.dp,
    modifier: Modifier = Modifier,
) {
    // Alpha moves from 0.4 to 1 over 620 ms and back, so one full pulse takes 1240 ms.
    val alpha = if (playing) {
        rememberInfiniteTransition(label = "voice").animateFloat(
            initialValue = 0.4f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(620, easing = LinearEasing),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "alpha",
        ).value
    } else {
        1f
    }
    Canvas(modifier.size(size)) {
        // Pixels per grid unit: an 18 dp canvas at density 2 is 36 px, giving s = 1.5.
        val s = this.size.minDimension / 24f
        val fill = tint.copy(alpha = alpha)
        val mic = Path().apply {
            moveTo(4f * s, 9.6f * s); lineTo(7.6f * s, 9.6f * s); lineTo(11.8f * s, 5.6f * s)
            lineTo(11.8f * s, 18.4f * s); lineTo(7.6f * s, 14.4f * s); lineTo(4f * s, 14.4f * s)
            close()
        }
        drawPath(mic, fill)
        // Both arcs sweep from -46 to 46 degrees, the right-hand side of their ovals, and both
        // ovals are centred at y 12.
        drawArc(
            fill, startAngle = -46f, sweepAngle = 92f, useCenter = false,
            topLeft = Offset(8.6f * s, 8.2f * s), size = Size(6.6f * s, 7.6f * s),
            style = Stroke(1.75f * s, cap = StrokeCap.Round),
        )
        // The outer oval spans x 7.4 to 19.6, inside the 24-unit grid.
        drawArc(
            fill, startAngle = -46f, sweepAngle = 92f, useCenter = false,
            topLeft = Offset(7.4f * s, 4.8f * s), size = Size(12.2f * s, 14.4f * s),
            style = Stroke(1.75f * s, cap = StrokeCap.Round),
        )
    }
}
