/*
 * Routes each agent event into Compose state: delta text builds up in the shared builder, stage
 * labels are appended to the step list and sent to the HUD, and thinking text is concatenated.
 */
package app.beldevex.log

import androidx.compose.runtime.MutableState

import app.beldevex.data.Agent
import app.beldevex.data.Hud

import kotlinx.coroutines.flow.FlowCollector

class AskAiCollector(
    private val acc: StringBuilder,
    private val reply: MutableState<String>,
    private val liveSteps: MutableState<List<String>>,
    private val liveThink: MutableState<String>,
) : FlowCollector<Agent.Ev> {
    override suspend fun emit(value: Agent.Ev) {
        when (value) {
            is Agent.Ev.Delta -> {
                acc.append(value.text)
                // The whole builder is republished on each delta, so the reply holds everything
                // appended so far, not just the newest piece.
                reply.value = acc.toString()
            }
            is Agent.Ev.Stage -> {
                liveSteps.value = liveSteps.value + value.text
                Hud.update(value.text)
            }
            is Agent.Ev.Think -> liveThink.value =
                liveThink.value + value.text
        }
    }
}
