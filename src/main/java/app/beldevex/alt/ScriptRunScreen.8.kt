package app.beldevex.alt

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beldevex.ui.Palette

// Self-graded question card: shows the question, reveals the answer on demand and
// counts the answers marked correct; once finished it shows the score and a bottom action.
@Composable
private fun quizStepContent(
    list: List<Pair<String, String>>,
    finished: Boolean,
    passed: Boolean,
    onFinish: (String) -> Unit,
    state: MutableIntState,
    showAnswer: MutableState<Boolean>,
    correct: MutableIntState,
) {
    // An empty list renders nothing, so the index lookup below never runs on it.
    if (list.isEmpty()) return
    if (!finished) {
        // The caller must set finished once the index reaches list.size; otherwise this lookup
        // throws.
        val (q, a) = list[quizStepIndex(state)]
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
                // Remembered once, the click lambdas stay valid because they read the current
                // index, count and answer flag through the state holders when clicked.
                val showIt = remember { { setQuizStepShowAnswer(showAnswer, true) } }
                WideButton("看答案", Modifier.weight(1f), primary = true, onClick = showIt)
            } else {
                val wrongClick = remember {
                    {
                        // Hiding the answer first means the next question always opens concealed.
                        setQuizStepShowAnswer(showAnswer, false)
                        setQuizStepIndex(state, quizStepIndex(state) + 1)
                    }
                }
                WideButton("没答对", Modifier.weight(1f), onClick = wrongClick)
                val confirmClick = remember {
                    {
                        // Only this path adds to the score; the wrong-answer path advances without
                        // counting.
                        setQuizStepCorrect(correct, quizStepCorrect(correct) + 1)
                        setQuizStepShowAnswer(showAnswer, false)
                        setQuizStepIndex(state, quizStepIndex(state) + 1)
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
        // Keyed on passed, onFinish and list so the choice between finish and retry follows
        // current values.
        val bottom = remember(passed, onFinish, list) {
            {
                // For example, 7 correct of 10 reports "答对 7/10".
                if (passed) onFinish("答对 ${quizStepCorrect(correct)}/${list.size}")
                else {
                    // The retry resets all three states, so the quiz restarts at the first
                    // question with a zero score and the answer hidden.
                    setQuizStepIndex(state, 0)
                    setQuizStepCorrect(correct, 0)
                    setQuizStepShowAnswer(showAnswer, false)
                }
            }
        }
        Bottom(label, primary = true, onClick = bottom)
    }
}
