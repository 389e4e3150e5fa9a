package app.beldevex.alt

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beldevex.data.ScriptStep
import app.beldevex.ui.Palette

// Shows the content directly unless the step needs material; while the lines are still empty
// it shows a spinner, a hint and a button to skip the step.
@Composable
private fun MaterialGate(
    lines: List<String>,
    step: ScriptStep,
    need: Boolean,
    onSkip: () -> Unit,
    content: @Composable () -> Unit,
) {
    if (!need) {
        content()
        return
    }
    // Content is withheld while lines is empty; once a recomposition brings non-empty lines, this
    // placeholder gives way to content. Until then the button offers onSkip.
    if (lines.isEmpty()) {
        Column(Modifier.fillMaxWidth().padding(top = 24.dp)) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(
                    Modifier.size(18.dp),
                    color = Palette.accent,
                    strokeWidth = 1.5.dp,
                )
            }
            Spacer(Modifier.height(10.dp))
            Hint("正在准备这一步…")
            Bottom("先跳过这步", true, onSkip)
        }
        return
    }
    content()
}

// Large countdown of the seconds left, with the total duration below it.
@Composable
private fun BigClock(left: Int, total: Int) {
    // For example, left = 75 gives mm = 1 and ss = 15, shown as 1:15; left = 65 pads to 1:05; left
    // = 45 shows plain 45.
    val mm = left / 60
    val ss = left % 60
    // m:ss once a minute or more is left, plain seconds otherwise
    val s = if (mm > 0) "$mm:" + (if (ss < 10) "0$ss" else "$ss") else "$left"
    Text(
        s,
        Modifier
            .fillMaxWidth()
            .padding(vertical = 26.dp),
        color = Palette.text,
        fontSize = 56.sp,
        fontWeight = FontWeight.Light,
        textAlign = TextAlign.Center,
    )
    // Minutes are shown only for a whole, non-zero number of minutes: 120 shows as 2 minutes,
    // while 90 and 0 stay in seconds.
    Text(
        if (total >= 60 && total % 60 == 0) "一共 ${total / 60} 分钟" else "一共 $total 秒",
        Modifier.fillMaxWidth(),
        color = Palette.faint,
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
    )
}

@Composable
private fun Hint(text: String) {
    Text(
        text,
        Modifier.fillMaxWidth().padding(top = 10.dp),
        color = Palette.muted,
        fontSize = 13.sp,
        textAlign = TextAlign.Center,
        lineHeight = 19.sp,
    )
}
