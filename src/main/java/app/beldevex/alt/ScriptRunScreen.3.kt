package app.beldevex.alt

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beldevex.data.ScriptStep
import app.beldevex.ui.Palette
import kotlinx.coroutines.delay

@Composable
private fun RoundsStep(step: ScriptStep, onDone: (String) -> Unit) {
    var round by remember { mutableIntStateOf(0) }            // 0.. 已完成几轮
    var left by remember { mutableIntStateOf(step.seconds.coerceAtLeast(2)) }
    // Zero or negative rounds still run one round.
    val total = step.rounds.coerceAtLeast(1)
    // Keyed on round, so each round change cancels this effect and starts a fresh countdown; once
    // round reaches total it returns at once and left stays 0.
    LaunchedEffect(round) {
        if (round >= total) return@LaunchedEffect
        // Reset here because the remember initial value only applies to the first round.
        left = step.seconds.coerceAtLeast(2)
        while (left > 0) { delay(1000); left -= 1 }
        // Changing round starts the next countdown; setting it to total ends the run. With rounds
        // 3 and seconds 0, that is three 2-second rounds.
        if (round + 1 < total) round += 1 else round = total        // 跑完全部轮
    }
    Text(
        if (round >= total) "完成了" else "第 ${round + 1} / $total 轮",
        fontSize = 24.sp, fontWeight = FontWeight.Medium, color = Palette.text,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(vertical = 18.dp),
    )
    Hint(if (round >= total) "全部做完" else "跟着节奏，别憋气")
    Bottom(
        if (round >= total) "做完了" else "还剩 $left 秒",
        round >= total,
    ) { onDone("") }
}

@Composable
private fun CountStep(step: ScriptStep, onDone: (String) -> Unit) {
    var count by remember { mutableIntStateOf(0) }
    val target = step.target.coerceAtLeast(1)
    val unit = step.unit.ifBlank { "次" }
    Text(
        "$count / $target $unit",
        fontSize = 30.sp, fontWeight = FontWeight.Medium, color = Palette.text,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(vertical = 22.dp),
    )
    Hint("到数了就停，不用凑")
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top) {
        // Disabled at the target, so count never exceeds it.
        WideButton("再加一个", Modifier.weight(1f), count < target) { count += 1 }
        // Enabled only at the target; reports for example "5 次".
        WideButton("做完了", Modifier.weight(1f), count >= target, true) { onDone("$count $unit") }
    }
}
