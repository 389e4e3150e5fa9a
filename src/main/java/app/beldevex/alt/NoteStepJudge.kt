/*
 * Sends the step's question and trimmed line to ScriptAi.judgeNote, clears checking, then passes
 * the line to onDone if accepted or sets a hint otherwise.
 */
package app.beldevex.alt

import androidx.compose.runtime.MutableState

import app.beldevex.data.ScriptAi
import app.beldevex.data.ScriptStep
import app.beldevex.data.Store

/** 写一句：AI 判这一句够不够具体，够了交给 onDone，不够就给提示。 */
internal suspend fun judgeNoteStep(
    step: ScriptStep, text: MutableState<String>, checking: MutableState<Boolean>,
    hint: MutableState<String>, store: Store, onDone: (String) -> Unit,
) {
    // Blank step text falls back to a default question.
    val q = step.text.ifBlank { "写一句" }
    val line = text.value.trim()
    val ok = ScriptAi.judgeNote(store, q, line)
    checking.value = false
    if (ok) onDone(line)
    else hint.value = "再具体一点，别写成一个字或一句套话"
}
