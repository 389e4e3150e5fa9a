/*
 * Runs a script of steps as a Compose screen, one step body at a time, chosen by each step's id.
 * ScriptRunScreen owns the step index, the list of collected notes and the last reading or lookup
 * text. Every step composable reports one string through its callback. collectSummary files that
 * string into the notes and/or the prev text, then either advances the index or hands the joined
 * notes to the screen's onDone. Steps that need generated material load it through
 * rememberMaterial and wait behind MaterialGate, which offers a skip until lines arrive. The
 * lookup step waits on ScriptAi.lookup and lists its rows with tappable source links.
 */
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beldevex.data.Prims
import app.beldevex.data.Script
import app.beldevex.data.ScriptAi
import app.beldevex.data.ScriptStep
import app.beldevex.data.Store
import app.beldevex.data.WebSearch
import app.beldevex.ui.Palette
import app.beldevex.ui.PrimaryAction
import app.beldevex.ui.hairline
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Shows the running script, its current step, progress text and a quit control,
// and calls back with the collected notes when no step remains.
@Composable
fun ScriptRunScreen(store: Store, script: Script, onDone: (String) -> Unit, onQuit: () -> Unit) {
    // Index of the current step; it is remembered across recompositions and changed only through
    // collectSummary, which receives the state object itself rather than its value.
    val counter = remember { mutableIntStateOf(0) }
    val i by counter
    // Non-blank step results in the order they were reported; they are joined with "；" when the
    // script finishes.
    val notes = remember { mutableStateListOf<String>() }
    // Latest text from a read, note or lookup step; it is handed to StepBody so a quiz step can
    // build questions from what came just before it.
    val prev = remember { mutableStateOf("") }
    val note by prev

    val total = script.steps.size
    // getOrNull turns an index past the end, or an empty step list, into null instead of throwing.
    val step = script.steps.getOrNull(i)
    if (step == null) {
        // Reached when the script has no steps at all: total is 0, so step is null on the first
        // composition and onDone fires once with an empty string, because notes is still empty.
        LaunchedEffect(Unit) { onDone(notes.joinToString("；")) }
        return
    }

    Column(
        Modifier.fillMaxSize()
            .background(Palette.bg)
            .statusBarsPadding().navigationBarsPadding().imePadding(),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    script.label, color = Palette.text,
                    fontSize = 19.sp, fontWeight = FontWeight.Medium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Text(
                    if (total > 1) "第 ${i + 1} / $total 步 · ${Prims.of(step.id)?.name ?: ""}" else "",
                    color = Palette.faint, fontSize = 12.sp,
                )
            }
            Text(
                "退出",
                color = Palette.quiet, fontSize = 15.sp,
                modifier = Modifier.clickable { onQuit() }.padding(horizontal = 10.dp, vertical = 8.dp),
            )
        }

        // 进度
        if (total > 1) {
            Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(2.dp)) {
                Box(Modifier.fillMaxWidth().height(2.dp).background(Palette.stroke))
                // Width fraction is (i + 0.15) / total. With 4 steps, the bar covers 3.75% on the
                // first step and 78.75% on the last.
                Box(Modifier.fillMaxWidth(((i + 0.15f) / total)).height(2.dp).background(Palette.accent))
            }
        }

        Column(
            Modifier.weight(1f).fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 14.dp),
        ) {
            // The script's explanation is shown only above the first step.
            if (script.why.isNotBlank() && i == 0) {
                Text(script.why, color = Palette.muted, fontSize = 13.sp, lineHeight = 19.sp)
                Spacer(Modifier.height(12.dp))
            }
            // Keying on the index discards every remember inside StepBody when the step changes,
            // so a following step of the same kind starts with a fresh timer, empty checklist or
            // blank text instead of inheriting the old one.
            key(i) {
                // The last step reports through collectSummary without advancing i, so the null
                // branch above is not reached after a normal finish.
                StepBody(store, script.label, step, note) { text ->
                    collectSummary(step, notes, total, onDone, counter, text, prev)
                }
            }
        }
    }
}

/**
 * counterValue and secondsLeft both just read intValue; the two names separate the step index from
 * the timer countdown at the call sites.
 */
private fun counterValue(s: MutableIntState): Int = s.intValue

private fun secondsLeft(s: MutableIntState): Int = s.intValue

private fun textValue(s: MutableState<String>): String = s.value

/**
 * Writes go through these setters so code outside a composable can update the remembered state and
 * trigger recomposition.
 */
private fun setCounter(s: MutableIntState, v: Int) { s.intValue = v }

private fun setSeconds(s: MutableIntState, v: Int) { s.intValue = v }

private fun setText(s: MutableState<String>, v: String) { s.value = v }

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
    // A read step's text never reaches the notes; a blank summary (timer, checklist, words and
    // skipped steps all report "") adds nothing.
    if (summary.isNotBlank() && step.id != "read") results.add(summary)
    // Finishes on the last step instead of advancing. With total 3 and the counter at 2, 2 + 1 >=
    // 3, so onDone gets the joined notes; with the counter at 1, it moves to 2.
    if (counterValue(counter) + 1 >= total) onDone(results.joinToString("；")) else setCounter(counter, counterValue(counter) + 1)
}

@Composable
private fun StepBody(store: Store, label: String, step: ScriptStep, prev: String, onDone: (String) -> Unit) {
    // Picks the body by step id; an id not listed here falls through to UnknownStep, which can
    // only be skipped.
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
    // A step with 0 or 3 seconds starts at 5; a step with 90 starts at 90.
    val left = remember { mutableIntStateOf(step.seconds.coerceAtLeast(5)) }
    // Runs once per step, because key(i) gives each step a new composition. It ticks once a second
    // and stops at zero; the loop is cancelled if the step leaves the screen.
    LaunchedEffect(Unit) {
        while (secondsLeft(left) > 0) { delay(1000); setSeconds(left, secondsLeft(left) - 1) }
    }
    BigClock(secondsLeft(left), step.seconds)
    Hint(if (secondsLeft(left) == 0) "到点了，这一节算做完" else step.text.ifBlank { "先别碰手机，等表走完再说" })
    // The button stays disabled until the countdown reaches zero and reports an empty string, so
    // the timer adds nothing to the notes.
    Bottom(if (secondsLeft(left) == 0) "做完了" else "还剩 ${secondsLeft(left)} 秒", secondsLeft(left) == 0) { onDone("") }
}

@Composable
private fun RoundsStep(step: ScriptStep, onDone: (String) -> Unit) {
    // Number of rounds completed so far. It also keys the effect below, so each change starts the
    // next round's countdown.
    var round by remember { mutableIntStateOf(0) }            // 0.. 已完成几轮
    // Each round lasts at least 2 seconds.
    var left by remember { mutableIntStateOf(step.seconds.coerceAtLeast(2)) }
    // At least one round runs, even when step.rounds is 0 or negative.
    val total = step.rounds.coerceAtLeast(1)
    LaunchedEffect(round) {
        // Once every round is done, the relaunched effect does nothing, which leaves the finished
        // view in place.
        if (round >= total) return@LaunchedEffect
        // Resets the countdown at the start of each round; without this, the second round would
        // start at 0 and end at once.
        left = step.seconds.coerceAtLeast(2)
        while (left > 0) { delay(1000); left -= 1 }
        // Both branches move round one step forward, capped at total. For 3 rounds, round goes 0 →
        // 1 → 2 → 3, and 3 ends the loop.
        if (round + 1 < total) round += 1 else round = total        // 跑完全部轮
    }
    Text(
        if (round >= total) "完成了" else "第 ${round + 1} / $total 轮",
        fontSize = 24.sp, fontWeight = FontWeight.Medium, color = Palette.text,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(vertical = 18.dp),
    )
    Hint(if (round >= total) "全部做完" else "跟着节奏，别憋气")
    // The finish button is enabled only after the last round, while the label shows the seconds
    // left in the current round.
    Bottom(
        if (round >= total) "做完了" else "还剩 $left 秒",
        round >= total,
    ) { onDone("") }
}

@Composable
private fun CountStep(step: ScriptStep, onDone: (String) -> Unit) {
    var count by remember { mutableIntStateOf(0) }
    // A target of 0 or less is treated as 1.
    val target = step.target.coerceAtLeast(1)
    // The unit defaults to "次" when the step gives none.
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
        // Disabled once the target is reached, so the count never exceeds the target.
        WideButton("再加一个", Modifier.weight(1f), count < target) { count += 1 }
        // Enabled only at the target and reports e.g. "10 次", which collectSummary adds to the
        // notes.
        WideButton("做完了", Modifier.weight(1f), count >= target, true) { onDone("$count $unit") }
    }
}

// The note step shows a text field, a character counter and a bottom action bar.
private fun countValue(state: MutableIntState): Int =
    state.intValue

// Reports the current count followed by the given unit.
private fun submitCount(function: (String) -> Unit, s: String, state: MutableIntState) {
    // Produces the same "count unit" form as the count step's finish button, e.g. "5 次".
    function("${countValue(state)} $s")
}

@Composable
private fun NoteStep(
    store: Store,
    step: ScriptStep,
    onDone: (String) -> Unit,
) {
    // The raw state holders are kept alongside the delegated values so that noteStepSubmit, which
    // runs outside composition, can read and write them.
    val textState = remember { mutableStateOf("") }
    var text by textState
    val insightState = remember { mutableStateOf("") }
    val insight by insightState
    val savingState = remember { mutableStateOf(false) }
    val saving by savingState
    val scope = rememberCoroutineScope()
    // A negative minimum is treated as 0, so any text, even an empty one, passes.
    val minChars = step.minChars.coerceAtLeast(0)
    // Leading and trailing spaces do not count toward the minimum: "  hi  " counts as 2.
    val canNext = text.trim().length >= minChars

    Box(
        Modifier
            .fillMaxWidth()
            .height(150.dp)
            .background(Palette.surface, RoundedCornerShape(10.dp))
            .padding(14.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The placeholder is drawn in the same Box underneath the text field and shows only while
        // the field is empty.
        if (text.isEmpty()) {
            Text(
                step.text.ifBlank { "写一句就好" },
                color = Palette.faint,
                fontSize = 16.sp,
                lineHeight = 24.sp,
            )
        }
        BasicTextField(
            value = text,
            onValueChange = { if (it.length <= 200) text = it },
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = Palette.text, fontSize = 16.sp, lineHeight = 24.sp),
            cursorBrush = SolidColor(Palette.accent),
        )
    }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            if (minChars > 0) "至少 $minChars 字" else "写一句",
            modifier = Modifier.weight(1f),
            color = if (canNext) Palette.muted else Palette.faint,
            fontSize = 12.sp,
        )
        // Shows the trimmed length, the same figure canNext compares against the minimum.
        Text("${text.trim().length} 字", color = Palette.faint, fontSize = 12.sp)
    }

    // Shows the message left in insightState by the judging coroutine; it stays hidden while
    // empty.
    if (insight.isNotEmpty()) {
        Text(
            insight,
            modifier = Modifier.padding(top = 8.dp),
            color = Palette.warn,
            fontSize = 13.sp,
        )
    }

    val primary = if (saving) "看一下…" else "写好了"
    // While judging the button is disabled, so a second tap cannot submit twice; judging ends
    // after either verdict, so the note can be resent after a hint.
    Bottom(primary, canNext && !saving) {
        noteStepSubmit(step, onDone, scope, textState, savingState, store, insightState)
    }
}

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
    error: MutableState<String>,
) {
    // Without judging, the trimmed text goes straight to the callback and no coroutine is started.
    if (!step.judge) { onSubmit(noteStepText(text).trim()); return }
    // The flag is set before launching, so the bottom button is already disabled on the very next
    // recomposition.
    setNoteStepFlag(judging, true)
    // The scope comes from rememberCoroutineScope, so the judging coroutine is cancelled if the
    // note step leaves the composition.
    scope.launch { judgeNoteStep(step, text, judging, error, store, onSubmit) }
}

@Composable
private fun ChecklistStep(step: ScriptStep, onSubmit: (String) -> Unit) {
    // Builds one unchecked flag per item, once per step. The list keeps its size even if
    // step.items changes later.
    val checked = remember { mutableStateListOf<Boolean>().also { list -> repeat(step.items.size) { list.add(false) } } }
    step.items.forEachIndexed { i, item ->
        val on = checked.getOrNull(i) ?: false
        // Keyed on the index and the current value, so the remembered lambda always flips the
        // value it was built with; the size check guards against writing past the list.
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
    val submit = remember(onSubmit) { { onSubmit("") } }
    // The step counts as done only when every flag is set.
    val done = checked.isNotEmpty() && checked.all { it }
    val remaining = checked.count { !it }
    Bottom(if (done) "都做完了" else "还有 $remaining 项", done, submit)
}

// Lets the user pick one option, either from the step's own items or from the loaded material.
@Composable
private fun PickStep(store: Store, sid: String, step: ScriptStep, onDone: (String) -> Unit) {
    // Generated material is requested unless the options come from the step itself ("self").
    val material = rememberMaterial(store, sid, step, step.src != "self")
    var picked by remember { mutableStateOf("") }
    val items = if (step.src == "self") step.items else material
    val fromMaterial = step.src != "self"
    // With self options there is no waiting view; skipping while material loads reports an empty
    // string.
    MaterialGate(material, step, fromMaterial, { onDone("") }) {
        for (item in items) {
            // Selection is compared by text, so two identical options highlight together.
            val sel = item == picked
            Box(
                Modifier.fillMaxWidth().padding(vertical = 4.dp)
                    .background(if (sel) Palette.accent else Palette.surface, RoundedCornerShape(8.dp))
                    .clickable { picked = item }.padding(14.dp),
            ) {
                Text(item, color = if (sel) Palette.onButton else Palette.text, fontSize = 16.sp, lineHeight = 22.sp)
            }
        }
        // Enabled once something is picked and reports the chosen text, which collectSummary adds
        // to the notes.
        Bottom("就这个", picked.isNotBlank()) { onDone(picked) }
    }
}

// Shows a text to read (the step's own text or the joined material) and finishes with that text.
@Composable
private fun ReadStep(store: Store, sid: String, step: ScriptStep, onDone: (String) -> Unit) {
    // Material is requested only for "ai"; any other source reads step.text or stays empty.
    val material = rememberMaterial(store, sid, step, step.src == "ai")
    // A source that is neither "self" nor "ai" never loads material, so text is empty here and the
    // step falls back to step.text below.
    val text = if (step.src == "self") step.text else material.joinToString("\n")
    val ai = step.src == "ai"
    MaterialGate(material, step, ai, { onDone("") }) {
        Text(
            text = if (text.isBlank()) step.text else text,
            color = Palette.text, fontSize = 17.sp, lineHeight = 30.sp,
        )
        Hint(if (step.speak) "出声念一遍，念完再点" else "读完再点")
        // Reports the shown text; collectSummary stores it in prev for a later quiz, not in the
        // notes.
        Bottom("读完了", true) { onDone(if (text.isBlank()) step.text else text) }
    }
}

@Composable
private fun WordsStep(store: Store, label: String, step: ScriptStep, onDone: (String) -> Unit) {
    // Words always come from generated material.
    val rows = rememberMaterial(store, label, step, true)
    val continueAction = remember(onDone) { { onDone("") } }
    MaterialGate(rows, step, true, continueAction) {
        rows.forEach { row ->
            val word = row.split('|').firstOrNull().orEmpty()
            val meaning = row.split('|').getOrNull(1).orEmpty()
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp)
                    .background(Palette.surface, RoundedCornerShape(8.dp))
                    .padding(horizontal = 14.dp, vertical = 13.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    word,
                    modifier = Modifier.weight(1f),
                    color = Palette.text,
                    fontSize = 17.sp,
                )
                Text(
                    meaning,
                    color = Palette.muted,
                    fontSize = 14.sp,
                )
            }
        }
        Bottom("过完了", true) { onDone("") }
    }
}

@Composable
private fun QuizStep(store: Store, label: String, step: ScriptStep, previousProduction: String, onDone: (String) -> Unit) {
    // Passing the previous step's text as prev makes the material reload if that text changes.
    val rows = rememberMaterial(store, label, step, true, previousProduction)
    // Rows with fewer than two '|' parts are dropped; only the first two parts are used, and both
    // are trimmed.
    val pairs = rows.mapNotNull { row ->
        val parts = row.split('|')
        if (parts.size >= 2) parts[0].trim() to parts[1].trim() else null
    }
    val index = remember { mutableIntStateOf(0) }
    val selected = remember { mutableStateOf(false) }
    val score = remember { mutableIntStateOf(0) }
    // The quiz is complete once the index has moved past the last question.
    val complete = quizStepIndex(index) >= pairs.size
    // The pass mark is clamped to 1..number of questions: with 5 questions, a pass of 0 becomes 1
    // and a pass of 9 becomes 5.
    val required = step.pass.coerceIn(1, pairs.size.coerceAtLeast(1))
    val passed = complete && quizStepCorrect(score) >= required
    val continueAction = remember(onDone) { { onDone("") } }
    // The question card appears only once material has arrived; until then the step can be skipped
    // with an empty result.
    MaterialGate(rows, step, true, continueAction) {
        QuizStepContent(pairs, complete, passed, onDone, index, selected, score)
    }
}

/**
 * Thin accessors over the quiz states, so the click lambdas in QuizStepContent can change the
 * shared index, score and reveal flag.
 */
private fun quizStepIndex(state: MutableIntState): Int = state.intValue

private fun quizStepShowAnswer(state: MutableState<Boolean>): Boolean = state.value

private fun setQuizStepShowAnswer(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun quizStepCorrect(state: MutableIntState): Int = state.intValue

private fun setQuizStepCorrect(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setQuizStepIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

// Self-graded question card: shows the question, reveals the answer on demand and
// counts the answers marked correct; once finished it shows the score and a bottom action.
@Composable
private fun QuizStepContent(
    list: List<Pair<String, String>>,
    finished: Boolean,
    passed: Boolean,
    onFinish: (String) -> Unit,
    index: MutableIntState,
    showAnswer: MutableState<Boolean>,
    correct: MutableIntState,
) {
    // With no usable questions, nothing is drawn.
    if (list.isEmpty()) return
    if (!finished) {
        // Safe to index here because finished is false, so the index is below the list size.
        val (q, a) = list[quizStepIndex(index)]
        Text(q, color = Palette.text, fontSize = 18.sp, lineHeight = 27.sp)
        if (quizStepShowAnswer(showAnswer)) {
            Hint("答案：$a")
        } else {
            Hint("想好了再看答案，自己判对错")
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            if (!quizStepShowAnswer(showAnswer)) {
                // The lambda captures only remembered state objects, which stay the same for the
                // whole step, so it needs no keys.
                val showIt = remember { { setQuizStepShowAnswer(showAnswer, true) } }
                WideButton("看答案", Modifier.weight(1f), primary = true, onClick = showIt)
            } else {
                // Marking wrong hides the answer and moves to the next question without scoring.
                val wrongClick = remember {
                    {
                        setQuizStepShowAnswer(showAnswer, false)
                        setQuizStepIndex(index, quizStepIndex(index) + 1)
                    }
                }
                WideButton("没答对", Modifier.weight(1f), onClick = wrongClick)
                val confirmClick = remember {
                    {
                        // Marking right adds one to the score before moving on; hiding the answer
                        // again means the next question starts covered.
                        setQuizStepCorrect(correct, quizStepCorrect(correct) + 1)
                        setQuizStepShowAnswer(showAnswer, false)
                        setQuizStepIndex(index, quizStepIndex(index) + 1)
                    }
                }
                WideButton("答对了", Modifier.weight(1f), primary = true, onClick = confirmClick)
            }
        }
    } else {
        Text(
            "答对 ${quizStepCorrect(correct)} / ${list.size}",
            color = Palette.text, fontSize = 24.sp, fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(vertical = 18.dp),
        )
        Hint(if (passed) "过了" else "差一点，下次再看一遍")
        val label = if (passed) "做完了" else "再做一次"
        // Keyed on passed, so the button's action swaps between finishing and retrying along with
        // its label.
        val bottom = remember(passed, onFinish, list) {
            {
                // Reports e.g. "答对 4/5", which goes into the notes.
                if (passed) onFinish("答对 ${quizStepCorrect(correct)}/${list.size}")
                else {
                    // A retry resets the index, score and reveal flag, starting the same questions
                    // over from the first.
                    setQuizStepIndex(index, 0)
                    setQuizStepCorrect(correct, 0)
                    setQuizStepShowAnswer(showAnswer, false)
                }
            }
        }
        Bottom(label, true, onClick = bottom)
    }
}

// Runs a lookup for a script step and shows its progress, failure or results.
@Composable
private fun LookupStep(store: Store, label: String, step: ScriptStep, onDone: (String) -> Unit) {
    // null means the lookup has not returned yet; the result is one of the Looked.Fail or
    // Looked.Ok states handled below.
    var looked by remember { mutableStateOf<ScriptAi.Looked?>(null) }
    // The lookup runs once per step; leaving the step cancels it.
    LaunchedEffect(Unit) { looked = ScriptAi.lookup(store, label, step) }
    val u = LocalUriHandler.current

    // Copied into a local val so that the smart casts in the when branches work on a stable value.
    val l = looked
    when (l) {
        null -> {
            Column(
                Modifier.fillMaxWidth().padding(top = 26.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 1.5.dp,
                    color = Palette.accent
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    "正在查：${step.text}",
                    color = Palette.muted, fontSize = 14.sp,
                    lineHeight = 20.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                )
                Text(
                    "搜 ${step.count.coerceIn(1, 8)} 条，挑出你要的几项。几秒钟。",
                    color = Palette.faint, fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp)
                )
            }
            // The user can skip while waiting; the step then reports an empty string.
            Bottom("不等了，跳过", true) { onDone("") }
        }
        is ScriptAi.Looked.Fail -> {
            Text(
                l.why, color = Palette.text, fontSize = 20.sp, fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(top = 28.dp, bottom = 8.dp)
            )
            Hint("查不到就不摆数字。这一步跳过，不用你编。")
            // A failed lookup can only be skipped and adds nothing to the notes.
            Bottom("跳过这步", true) { onDone("") }
        }
        is ScriptAi.Looked.Ok -> {
            Text(
                "查的是：${step.text}",
                color = Palette.faint, fontSize = 12.sp, lineHeight = 17.sp,
                modifier = Modifier.padding(bottom = 10.dp)
            )
            l.rows.forEachIndexed { i, r ->
                if (i > 0) Box(Modifier.fillMaxWidth().height(hairline()).background(Palette.stroke))
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        r.field, color = Palette.muted, fontSize = 13.sp,
                        modifier = Modifier.width(84.dp).padding(top = 2.dp), lineHeight = 21.sp
                    )
                    Text(r.value, color = Palette.text, fontSize = 16.sp, modifier = Modifier.weight(1f), lineHeight = 24.sp)
                    // r.src is a 1-based number into hits, so src 1 is hits[0]. A number of 0 or
                    // past the end yields no link.
                    val src = l.hits.getOrNull(r.src - 1)
                    if (src != null) {
                        Text(
                            "s${r.src}", color = Palette.quiet, fontSize = 11.sp,
                            modifier = Modifier
                                .padding(start = 6.dp, top = 4.dp)
                                .clickable { openLookupSource(u, src) }
                                .padding(2.dp)
                        )
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
            Box(Modifier.fillMaxWidth().height(hairline()).background(Palette.stroke))
            Text(
                "出处 · 值都是从这些页面抄的", color = Palette.faint, fontSize = 12.sp,
                modifier = Modifier.padding(top = 10.dp, bottom = 4.dp)
            )
            // Only the first five hits are listed, numbered s1 to s5 in the same 1-based scheme
            // the row tags use.
            l.hits.take(5).forEachIndexed { i, h ->
                Row(
                    Modifier.fillMaxWidth().clickable { openSearchHit(u, h) }.padding(vertical = 6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        "s${i + 1}", color = Palette.quiet, fontSize = 11.sp,
                        modifier = Modifier.width(24.dp).padding(top = 3.dp)
                    )
                    Column(Modifier.weight(1f)) {
                        Text(h.title, color = Palette.muted, fontSize = 13.sp, lineHeight = 18.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        // Keeps the first ten characters of the date and drops blank parts, so a
                        // hit with no site and no date shows no meta line.
                        val meta = listOf(h.site, h.date.take(10)).filter { it.isNotBlank() }.joinToString(" · ")
                        if (meta.isNotBlank()) Text(meta, color = Palette.faint, fontSize = 11.sp, lineHeight = 16.sp)
                    }
                }
            }
            // The rows found are this step's result, so a following quiz can ask about them.
            Bottom("看完了", true) { onDone(l.rows.joinToString("；") { "${it.field}：${it.value}" }) }
        }
    }
}

private fun openLookupSource(u: UriHandler, h: WebSearch.Hit) {
    // A blank URL is ignored, and any exception thrown by openUri is swallowed, so a link that
    // cannot be opened just does nothing.
    if (h.url.isBlank()) return
    try { u.openUri(h.url) } catch (_: Exception) {}
}

/**
 * Behaves the same way as openLookupSource: it returns for a blank URL and swallows failures from
 * openUri.
 */
private fun openSearchHit(u: UriHandler, h: WebSearch.Hit) {
    if (h.url.isBlank()) return
    try { u.openUri(h.url) } catch (_: Exception) {}
}

/** 当前版本不认识的步骤：提示一下，只能跳过。 */
@Composable
private fun UnknownStep(step: ScriptStep, onDone: (String) -> Unit) {
    // Shows the raw step id so the unsupported kind is visible.
    Text("这一步当前版本做不了：" + step.id, color = Palette.muted, fontSize = 15.sp)
    Bottom("跳过这步", true, { onDone("") })
}

/** 需要时向 AI 要这一步的素材；还没拿到时返回空列表。 */
@Composable
private fun rememberMaterial(store: Store, label: String, step: ScriptStep, need: Boolean,
                             prev: String = ""): List<String> {
    // null until a request has returned; callers see an empty list in the meantime.
    var lines by remember { mutableStateOf<List<String>?>(null) }
    // Keyed on need and prev, so the request runs again when either changes, and never while need
    // is false.
    LaunchedEffect(need, prev) {
        if (!need) return@LaunchedEffect
        lines = ScriptAi.material(store, label, step, prev)
    }
    return lines ?: emptyList()
}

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
    // Steps whose content does not depend on material are drawn directly, without any waiting
    // view.
    if (!need) {
        content()
        return
    }
    // An empty list, whether material is still loading or came back empty, shows the waiting view,
    // and the skip button there is the way forward.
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
    // Splits the seconds into minutes and seconds: 125 gives mm 2 and ss 5.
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
    // Whole minutes are shown in minutes: 300 becomes "一共 5 分钟". Anything else is shown in
    // seconds, e.g. 90 becomes "一共 90 秒".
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

// Primary action at the bottom of a step, with spacing above and below.
@Composable
private fun Bottom(text: String, enabled: Boolean, onClick: () -> Unit) {
    // Spacing around PrimaryAction keeps the bottom action apart from the step content above it.
    Spacer(Modifier.height(20.dp))
    PrimaryAction(text, enabled, onClick)
    Spacer(Modifier.height(12.dp))
}

// Full-width button; non-primary enabled buttons get a hairline border.
@Composable
private fun WideButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    primary: Boolean = false,
    onClick: () -> Unit,
) {
    // A disabled button uses the alternate surface; an enabled one uses the accent color if
    // primary and the plain surface otherwise.
    Box(
        modifier = modifier
            .height(46.dp)
            .background(
                if (!enabled) Palette.surfaceAlt else if (primary) Palette.accent else Palette.surface,
                RoundedCornerShape(8.dp),
            )
            .then(
                if (primary || !enabled) Modifier
                else Modifier.border(hairline(), Palette.stroke, RoundedCornerShape(8.dp))
            )
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = if (!enabled) Palette.faint else if (primary) Palette.onButton else Palette.text,
            fontSize = 16.sp,
        )
    }
}
