/*
 * Asks ScriptAi to compose a script from the wish text, taken names and groups; a success goes
 * straight to onFill, while a failure sets one of three messages chosen by check kind.
 */
package app.beldevex.alt

import androidx.compose.runtime.MutableState

import app.beldevex.data.Script
import app.beldevex.data.ScriptAi
import app.beldevex.data.ScriptCheck
import app.beldevex.data.Store

/** 起草主体：成稿直接填进 dialog；不成则按失败类型给三档反馈，没有对应原子的记进存储。 */
internal suspend fun composeAndFill(
    want: MutableState<String>, store: Store,
    taken: Set<String>, groups: List<String>,
    onFill: (Script) -> Unit,
    busy: MutableState<Boolean>, fail: MutableState<String>,
) {
    when (val c = ScriptAi.compose(store, want.value, taken, groups)) {
        is ScriptAi.Composed.Ok -> onFill(c.script)
        is ScriptAi.Composed.Fail -> {
            // Busy is cleared here only on failure; on success it is left to the caller.
            busy.value = false
            fail.value = when (c.kind) {
                ScriptCheck.Kind.NO_PRIMITIVE -> {
                    // The gap is stored as the trimmed wish and reason joined by an arrow, e.g.
                    // "walk → r".
                    store.addGap(want.value.trim() + " → " + c.reason)
                    "这件事现在没有对应的原子：" + c.reason + "。已经记下来了。"
                }
                ScriptCheck.Kind.PARAM -> c.reason + "。改一下再试。"
                ScriptCheck.Kind.AMBIGUOUS -> "没太看懂：" + c.reason + "。说具体一点。"
            }
        }
    }
}
