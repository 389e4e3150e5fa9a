package app.beldevex.alt

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beldevex.data.ScriptStep
import app.beldevex.data.Store
import app.beldevex.ui.Palette

// Lets the user pick one option, either from the step's own items or from the loaded material.
@Composable
private fun PickStep(store: Store, sid: String, step: ScriptStep, onDone: (String) -> Unit) {
    // Material is requested only when the options do not come from the step itself.
    val material = rememberMaterial(store, sid, step, step.src != "self")
    var picked by remember { mutableStateOf("") }
    val items = if (step.src == "self") step.items else material
    val fromMaterial = step.src != "self"
    // The gate's callback finishes the step with an empty result.
    MaterialGate(material, step, fromMaterial, { onDone("") }) {
        for (item in items) {
            // Options are matched by their text, so duplicate items highlight together.
            val sel = item == picked
            Box(
                Modifier.fillMaxWidth().padding(vertical = 4.dp)
                    .background(if (sel) Palette.accent else Palette.surface, RoundedCornerShape(8.dp))
                    .clickable { picked = item }.padding(14.dp),
            ) {
                Text(item, color = if (sel) Palette.onButton else Palette.text, fontSize = 16.sp, lineHeight = 22.sp)
            }
        }
        // Disabled until an option is tapped; picked starts empty, so this button never finishes
        // with a blank pick.
        Bottom("就这个", picked.isNotBlank()) { onDone(picked) }
    }
}

// Shows a text to read (the step's own text or the joined material) and finishes with that text.
@Composable
private fun ReadStep(store: Store, sid: String, step: ScriptStep, onDone: (String) -> Unit) {
    // Only "ai" steps request material here.
    val material = rememberMaterial(store, sid, step, step.src == "ai")
    val text = if (step.src == "self") step.text else material.joinToString("\n")
    val ai = step.src == "ai"
    MaterialGate(material, step, ai, { onDone("") }) {
        Text(
            text = if (text.isBlank()) step.text else text,
            color = Palette.text, fontSize = 17.sp, lineHeight = 30.sp,
        )
        Hint(if (step.speak) "出声念一遍，念完再点" else "读完再点")
        // Uses the same blank fallback as the displayed text, so the result always matches what
        // was shown.
        Bottom("读完了", true) { onDone(if (text.isBlank()) step.text else text) }
    }
}
