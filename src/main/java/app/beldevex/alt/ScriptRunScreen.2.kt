package app.beldevex.alt

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.beldevex.data.ScriptStep
import app.beldevex.data.Store
import kotlinx.coroutines.delay
import kotlin.ranges.coerceAtLeast

private fun counterValue(s: MutableIntState): Int = s.intValue

private fun secondsLeft(s: MutableIntState): Int = s.intValue

private fun textValue(s: MutableState<String>): String = s.value

private fun collectSummary(
    step: ScriptStep,
    results: SnapshotStateList<String>,
    total: Int,
    onDone: (String) -> Unit,
    counter: MutableIntState,
    summary: String,
    prev: MutableState<String>,
) {
    // 阅读总结只记入 prev，不进入汇总结果。
    if ((step.id == "read" || step.id == "note" || step.id == "lookup") && summary.isNotBlank()) setText(prev, summary)
    // Only "read" is excluded here, so "note" and "lookup" summaries land in both prev and
    // results.
    if (summary.isNotBlank() && step.id != "read") results.add(summary)
    // Finishes when this call completes the last step: with total 3, a counter at 2 calls onDone
    // and is not advanced. A total of 0 or 1 finishes on the first call.
    if (counterValue(counter) + 1 >= total) onDone(results.joinToString("；")) else setCounter(counter, counterValue(counter) + 1)
}

@Composable
private fun StepBody(store: Store, label: String, step: ScriptStep, prev: String, onDone: (String) -> Unit) {
    when (step.id) {
        "timer" -> TimerStep(step, onDone)
        "checklist" -> ChecklistStep(step, onDone)
        "pick" -> PickStep(store, label, step, onDone)
        "read" -> ReadStep(store, label, step, onDone)
        "words" -> WordsStep(store, label, step, onDone)
        "quiz" -> QuizStep(store, label, step, prev, onDone)
        "lookup" -> LookupStep(store, label, step, onDone)
        "rounds" -> RoundsStep(step, onDone)
        "count" -> CountStep(step, onDone)
        "note" -> NoteStep(store, step, onDone)
        else -> UnknownStep(step, onDone)
    }
}

/** 通用倒计时：至少 5 秒，每秒减一，走完后点底部按钮结束这一步。 */
@Composable
private fun TimerStep(step: ScriptStep, onDone: (String) -> Unit) {
    // Zero or negative seconds start at 5. remember has no key, so a later change to step.seconds
    // does not restart the count.
    val left = remember { mutableIntStateOf(step.seconds.coerceAtLeast(5)) }
    LaunchedEffect(Unit) {
        while (secondsLeft(left) > 0) { delay(1000); setSeconds(left, secondsLeft(left) - 1) }
    }
    // This gets the raw step.seconds, which can be smaller than the starting count.
    BigClock(secondsLeft(left), step.seconds)
    Hint(if (secondsLeft(left) == 0) "到点了，这一节算做完" else step.text.ifBlank { "先别碰手机，等表走完再说" })
    // The empty summary means a timer step adds nothing to results and only advances the counter.
    Bottom(if (secondsLeft(left) == 0) "做完了" else "还剩 ${secondsLeft(left)} 秒", secondsLeft(left) == 0) { onDone("") }
}
