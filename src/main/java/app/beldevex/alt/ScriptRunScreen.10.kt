package app.beldevex.alt

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.sp
import app.beldevex.data.ScriptAi
import app.beldevex.data.ScriptStep
import app.beldevex.data.Store
import app.beldevex.ui.Palette

/** 当前版本不认识的步骤：提示一下，只能跳过。 */
@Composable
private fun UnknownStep(step: ScriptStep, onDone: (String) -> Unit) {
    Text("这一步当前版本做不了：" + step.id, color = Palette.muted, fontSize = 15.sp)
    // Skipping reports an empty result.
    Bottom("跳过这步", true, { onDone("") })
}

/** 需要时向 AI 要这一步的素材；还没拿到时返回空列表。 */
@Composable
private fun rememberMaterial(store: Store, label: String, step: ScriptStep, need: Boolean,
                             prev: String = ""): List<String> {
    var lines by remember { mutableStateOf<List<String>?>(null) }
    // Only need and prev restart the fetch; a changed label or step alone does not, and earlier
    // lines stay shown until the new ones arrive.
    LaunchedEffect(need, prev) {
        if (!need) return@LaunchedEffect
        lines = ScriptAi.material(store, label, step, prev)
    }
    // Null means nothing has been fetched yet.
    return lines ?: emptyList()
}
