package app.beldevex.alt

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beldevex.data.ScriptStep
import app.beldevex.data.Store
import app.beldevex.ui.Palette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This part of the screen file holds the note step's submit logic and the checklist step's
// item rows with their summary line, which render the checkboxes and the remaining count.

private fun noteStepText(state: MutableState<String>): String = state.value

private fun noteStepError(state: MutableState<String>): String = state.value

private fun noteStepFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setNoteStepFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun noteStepSubmit(
    step: ScriptStep,
    onSubmit: (String) -> Unit,
    scope: CoroutineScope,
    text: MutableState<String>,
    judging: MutableState<Boolean>,
    store: Store,
    error: MutableState<String?>,
) {
    // Steps without judging submit the trimmed text at once and never launch a coroutine.
    if (!step.judge) { onSubmit(noteStepText(text).trim()); return }
    // Set before launching so the judging state is visible while the coroutine runs.
    setNoteStepFlag(judging, true)
    scope.launch(block = noteStepCoroutine(store, step, onSubmit, text, judging, error))
}

@Composable
private fun ChecklistStep(step: ScriptStep, onSubmit: (String) -> Unit) {
    // One false per item, built only on first composition; the size stays fixed if step.items
    // later changes, so reads and writes below check bounds.
    val checked = remember { mutableStateListOf<Boolean>().also { list -> repeat(step.items.size) { list.add(false) } } }
    step.items.forEachIndexed { i, item ->
        val on = checked.getOrNull(i) ?: false
        // Keyed on i and on so the toggle flips the current value; an index past the list is
        // ignored.
        val tap = remember(i, on) { { if (i < checked.size) checked[i] = !on } }
        Row(
            Modifier.fillMaxWidth().padding(vertical = 4.dp).background(Palette.surface, RoundedCornerShape(8.dp))
                .clickable(onClick = tap).padding(horizontal = 14.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(18.dp), contentAlignment = Alignment.Center) {
                Text(if (on) "✓" else "○", color = if (on) Palette.accent else Palette.faint, fontSize = 15.sp)
            }
            Text(item, Modifier.padding(start = 10.dp), color = if (on) Palette.muted else Palette.text, fontSize = 16.sp, lineHeight = 23.sp)
        }
    }
    // The checklist step submits no text, only an empty string.
    val submit = remember(onSubmit) { { onSubmit("") } }
    // An empty checklist never counts as done, so its button shows the remaining-count label with
    // 0.
    val done = checked.isNotEmpty() && checked.all { it }
    val remaining = checked.count { !it }
    Bottom(if (done) "都做完了" else "还有 $remaining 项", done, submit)
}
