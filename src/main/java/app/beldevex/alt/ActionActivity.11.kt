package app.beldevex.alt

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beldevex.ui.Palette
import app.beldevex.ui.PrimaryAction
import app.beldevex.ui.PurposeField

// Note screen: the user picks a mood and may add a short note.

private val MOODS = listOf(
    Mood.OVERWHELMED, Mood.CONFUSED, Mood.LOST, Mood.TIRED,
    Mood.AVOIDING, Mood.WANT_ESCAPE, Mood.MECHANICAL, Mood.EMPTY,
)

// 记下了：有心情传心情标签，否则传文字（过长则截断）。
private fun submitNote(onDone: (String) -> Unit, mood: MutableState<Mood?>, note: MutableState<String>) {
    // Does nothing unless a mood is picked or the note has non-blank text, matching the button's
    // enabled rule, so onDone never receives an empty label.
    val m = mood.value
    val n = note.value
    if (m == null && n.isBlank()) return
    val label = when {
        // A picked mood wins and any typed note is dropped; the note is sent only when no mood is
        // chosen.
        m != null -> m.label
        // A 30-character note is sent as its first 24 characters; a note of 24 or fewer goes
        // through as typed, blank edges included.
        n.length > 24 -> n.take(24)
        else -> n
    }
    onDone(label)
}

@Composable
private fun NoteScreen(
    spec: AltSpec,
    standalone: Boolean,
    onDone: (String) -> Unit,
    onQuit: () -> Unit,
) {
    // Keyed on spec.label, so a new label clears both the mood and the note instead of carrying
    // them over.
    val mood = remember(spec.label) { mutableStateOf<Mood?>(null) }
    val note = remember(spec.label) { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Palette.bg)
            .statusBarsPadding()
            .imePadding()
            .navigationBarsPadding()
            .padding(horizontal = 16.dp),
    ) {
        Row(Modifier.fillMaxWidth().height(48.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("记录此刻心情", color = Palette.text, fontSize = 17.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onQuit) {
                Text(if (standalone) "返回" else "算了", color = Palette.faint, fontSize = 14.sp)
            }
        }

        Text("最像哪一个？点一下就行", color = Palette.muted, fontSize = 13.sp, modifier = Modifier.padding(bottom = 14.dp))

        // 内容区独立滚动（输入法弹起时被收缩），底部操作贴输入法之上。
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
        ) {
            MoodGrid(mood.value) { mood.value = it }

            Spacer(Modifier.height(16.dp))
        }

        Text("说点什么", color = Palette.faint, fontSize = 12.sp, modifier = Modifier.padding(bottom = 6.dp))
        PurposeField(
            value = note.value,
            placeholder = mood.value?.let { "关于「${it.label}」，想说点什么？" } ?: "也可以直接写一句",
            onChange = { note.value = it },
            minLines = 2,
        )

        Spacer(Modifier.height(10.dp))
        PrimaryAction(
            text = "记下了",
            enabled = mood.value != null || note.value.isNotBlank(),
            onClick = { submitNote(onDone, mood, note) },
        )
        Spacer(Modifier.height(10.dp))
    }
}

@Composable
private fun MoodGrid(selected: Mood?, onPick: (Mood) -> Unit) {
    Column {
        // Eight moods make two rows of four; cells share width by weight, so a shorter last row
        // would get wider cells.
        MOODS.chunked(4).forEach { row ->
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                row.forEach { mood ->
                    val chosen = mood == selected
                    // Clip comes before background and clickable, so both the fill and the press
                    // ripple keep the rounded corners.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(9.dp))
                            .background(if (chosen) Palette.text else Palette.card)
                            .border(0.5.dp, if (chosen) Palette.text else Palette.border, RoundedCornerShape(9.dp))
                            .clickable { onPick(mood) }
                            .height(38.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            mood.label,
                            color = if (chosen) Palette.bg else Palette.text,
                            fontSize = 13.sp,
                        )
                    }
                }
            }
        }
    }
}
