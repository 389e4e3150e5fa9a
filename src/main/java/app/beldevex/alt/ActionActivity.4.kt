package app.beldevex.alt

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beldevex.ui.Gap
import app.beldevex.ui.Palette
import kotlinx.coroutines.delay

@Composable
private fun BreathBody(rounds: Int, onFinish: () -> Unit) {
    // 每轮 4s 吸 / 4s 停 / 4s 呼。圆形按相位伸缩 + 文字指引。
    var phase by remember { mutableIntStateOf(0) }   // 0 吸 · 1 停 · 2 呼
    var round by remember { mutableIntStateOf(1) }
    // Exhale eases down to 0.58 over 3800 ms so it settles just before its 4000 ms phase ends.
    // Inhale snaps back to full in 400 ms, and hold keeps 1, so nothing moves.
    val target = if (phase == 2) 0.58f else 1f
    val scale by animateFloatAsState(
        target,
        tween(if (phase == 2) 3800 else 400, easing = LinearEasing),
        label = "breath",
    )
    // Keyed on Unit, so this runs once. A later change to rounds does not restart it. Leaving
    // composition cancels the loop before onFinish.
    LaunchedEffect(Unit) {
        // Zero or negative rounds still runs one round. Each round lasts 12 s, so 3 rounds take 36
        // s.
        for (i in 1..rounds.coerceAtLeast(1)) {
            round = i; phase = 0; delay(4000)
            phase = 1; delay(4000)
            phase = 2; delay(4000)
        }
        onFinish()
    }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Box(contentAlignment = Alignment.Center) {
            Canvas(modifier = Modifier.size(240.dp)) {
                // On the 240 dp canvas, the radius is 120 dp at full size and about 69.6 dp at
                // 0.58.
                val r = size.minDimension / 2f * scale
                drawCircle(color = Palette.accent.copy(alpha = 0.16f), radius = r)
                drawCircle(color = Palette.accent.copy(alpha = 0.55f), radius = r, style = Stroke(2.dp.toPx()))
            }
            val word = when (phase) { 0 -> "吸"; 1 -> "停"; else -> "呼" }
            Text(word, color = Palette.text, fontSize = 40.sp)
        }
        Gap(18)
        Text("第 $round / ${rounds.coerceAtLeast(1)} 轮", color = Palette.muted, fontSize = 14.sp)
    }
}
