package app.beldevex.alt

import androidx.compose.foundation.background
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beldevex.data.Prims
import app.beldevex.data.Script
import app.beldevex.data.ScriptStep
import app.beldevex.data.Store
import app.beldevex.ui.Palette

// Shows the running script, its current step, progress text and a quit control,
// and calls back with the collected notes when no step remains.
@Composable
fun ScriptRunScreen(store: Store, script: Script, onDone: (String) -> Unit, onQuit: () -> Unit) {
    var i by remember { mutableIntStateOf(0) }
    val notes = remember { mutableStateListOf<String>() }
    var note by remember { mutableStateOf("") }

    val total = script.steps.size
    val step = script.steps.getOrNull(i)
    if (step == null) {
        // Runs once when this branch enters composition, not on every recomposition. It is reached
        // only for a script with no steps, which finishes at once with an empty string.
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
                // With a single step the counter line is left empty. An unknown prim id shows no
                // name.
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
                // Progress fraction (i + 0.15) / total. With 4 steps it is 0.0375 on the first
                // step and 0.7875 on the last, so it never fills.
                Box(Modifier.fillMaxWidth(((i + 0.15f) / total)).height(2.dp).background(Palette.accent))
            }
        }

        Column(
            Modifier.weight(1f).fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 14.dp),
        ) {
            // The why text appears only above the first step.
            if (script.why.isNotBlank() && i == 0) {
                Text(script.why, color = Palette.muted, fontSize = 13.sp, lineHeight = 19.sp)
                Spacer(Modifier.height(12.dp))
            }
            // Keying on i discards the state StepBody remembered for the previous step.
            key(i) {
                StepBody(store, script.label, step, note) { text ->
                    if (text.isNotBlank()) notes.add(text)
                    // The last step reports here directly without advancing i, so the null branch
                    // above is not reached after a normal finish.
                    if (i + 1 >= total) onDone(notes.joinToString("；"))
                    else { i += 1; note = ""; }
                }
            }
        }
    }
}
