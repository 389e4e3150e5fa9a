package app.beldevex.alt

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beldevex.ui.Gap
import app.beldevex.ui.Palette
import kotlinx.coroutines.delay

@Composable
private fun KegelBody(rounds: Int, onFinish: () -> Unit) {
    var squeeze by remember { mutableStateOf(true) }
    var count by remember { mutableIntStateOf(1) }
    // Zero or negative rounds still run one round, so the loop below is never empty and onFinish
    // always waits at least 9 s.
    val total = rounds.coerceAtLeast(1)
    // Each round: squeeze for 5 s, then relax for 4 s.
    LaunchedEffect(Unit) {
        // A session lasts total × 9 s, e.g. 10 rounds take 90 s.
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
        // A 100.dp corner radius on a 200.dp box draws a circle.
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
            Text(
                if (squeeze) "\u6536 \u7d27" else "\u653e \u677e",
                color = if (squeeze) Palette.accent else Palette.muted,
                fontSize = 30.sp
            )
        }
        Gap(16)
        Text("\u7b2c $count / $total \u6b21", color = Palette.muted, fontSize = 14.sp)
    }
}
