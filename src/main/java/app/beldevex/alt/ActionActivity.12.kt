package app.beldevex.alt

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beldevex.ui.Palette

// ── 记事模式 ─
private fun noteScreenMood(state: MutableState<Mood?>) = state.value

private fun noteScreenText(state: MutableState<String>) = state.value

// 按当前选择拼记录文本交给回调（录入文本可空）。
private fun noteScreenSubmit(
    onSave: (String) -> Unit,
    moodState: MutableState<Mood?>,
    textState: MutableState<String>,
) {
    val mood = noteScreenMood(moodState)
    // Trimming makes whitespace-only input count as empty.
    val text = noteScreenText(textState).trim()
    onSave(
        when {
            // With no mood selected, the saved text may be empty. With both set, they join as
            // label｜text.
            mood == null -> text
            text.isEmpty() -> mood.label
            else -> "${mood.label}｜$text"
        }
    )
}

// ── Compose 组件 ──────────────────
@Composable
private fun MoodGrid(mood: Mood?, onSelect: (Mood) -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Moods.byGroup().forEachIndexed { gi, (group, groupMoods) ->
            if (gi > 0) Spacer(Modifier.height(16.dp))
            Text(group, color = Palette.faint, fontSize = 12.sp,
                modifier = Modifier.padding(bottom = 8.dp))
            // 每组一排 4 格：weight(1) 等分铺满，不足一排时用空格占位，使各行方块对齐。
            Row(Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                groupMoods.forEach { m ->
                    val sel = mood?.label == m.label
                    MoodTile(m, sel, Modifier.weight(1f)) { onSelect(m) }
                }
                // Pads the row to four equal slots, e.g. 3 moods get 1 spacer. With more than 4
                // the count is negative and repeat adds nothing.
                repeat(4 - groupMoods.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
