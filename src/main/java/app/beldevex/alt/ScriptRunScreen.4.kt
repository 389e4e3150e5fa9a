package app.beldevex.alt

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.TextStyle
import app.beldevex.data.ScriptStep
import app.beldevex.data.Store
import app.beldevex.ui.Palette
import kotlinx.coroutines.launch

// The note step shows a text field, a character counter and a bottom action bar.
private fun countValue(state: MutableIntState): Int =
    state.intValue

// Reports the current count followed by the given unit.
private fun submitCount(function: (String) -> Unit, s: String, state: MutableIntState) {
    // With a count of 12 and unit "字" this reports "12 字".
    function("${countValue(state)} $s")
}

@Composable
private fun NoteStep(
    store: Store,
    step: ScriptStep,
    onDone: (String) -> Unit,
) {
    var text by remember { mutableStateOf("") }
    var insight by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // A negative minChars becomes 0, so the counter shows the plain hint and even empty text
    // enables the button.
    val minChars = step.minChars.coerceAtLeast(0)
    // Length is measured after trimming, so spaces or line breaks alone never meet the minimum.
    val canNext = text.trim().length >= minChars

    Box(
        Modifier
            .fillMaxWidth()
            .height(150.dp)
            .background(Palette.surface, RoundedCornerShape(10.dp))
            .padding(14.dp),
        contentAlignment = Alignment.TopStart,
    ) {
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
        Text("${text.trim().length} 字", color = Palette.faint, fontSize = 12.sp)
    }

    if (insight.isNotEmpty()) {
        Text(
            insight,
            modifier = Modifier.padding(top = 8.dp),
            color = Palette.warn,
            fontSize = 13.sp,
        )
    }

    val primary = if (saving) "看一下…" else "写好了"
    Bottom(primary, canNext && !saving) {
        // Setting saving before the launch disables the button at once, so a second tap cannot log
        // twice.
        saving = true
        scope.launch {
            val r = runCatching { store.log(text.trim()) }
            r.onSuccess {
                onDone("已记 ${text.trim().length} 字")
            }.onFailure { e ->
                insight = e.message ?: "网络不通"
            }
            // Reset after either outcome, so the note can be resent after a failure.
            saving = false
        }
    }
}
