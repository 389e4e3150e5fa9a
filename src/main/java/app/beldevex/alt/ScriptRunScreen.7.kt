package app.beldevex.alt

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beldevex.data.ScriptStep
import app.beldevex.data.Store
import app.beldevex.ui.Palette

@Composable
private fun WordsStep(store: Store, label: String, step: ScriptStep, onDone: (String) -> Unit) {
    val rows = rememberMaterial(store, label, step, true)
    val continueAction = remember(onDone) { { onDone("") } }
    MaterialGate(rows, step, true, continueAction) {
        rows.forEach { row ->
            val irish = row.split('|').firstOrNull().orEmpty()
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
                    irish,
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
        Bottom("", true) { onDone("") }
    }
}

@Composable
private fun QuizStep(store: Store, label: String, step: ScriptStep, previousProduction: String, onDone: (String) -> Unit) {
    val rows = rememberMaterial(store, label, step, true, previousProduction)
    val pairs = rows.mapNotNull { row ->
        val parts = row.split('|')
        if (parts.size >= 2) parts[0].trim() to parts[1].trim() else null
    }
    val index = remember { mutableIntStateOf(0) }
    val selected = remember { mutableStateOf(false) }
    val score = remember { mutableIntStateOf(0) }
    val complete = quizStepIndex(index) >= pairs.size
    val required = step.pass.coerceIn(1, pairs.size.coerceAtLeast(1))
    val passed = complete && quizStepPasses(score) >= required
    val continueAction = remember(onDone) { { onDone("") } }
    MaterialGate(rows, step, true, continueAction) {
        quizStepContent(pairs, complete, passed, onDone, index, selected, score)
    }
}

private fun quizStepIndex(state: MutableIntState): Int = state.intValue

private fun quizStepFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setQuizStepFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun quizStepPasses(state: MutableIntState): Int = state.intValue
