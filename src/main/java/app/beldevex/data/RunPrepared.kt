/*
 * Starts every prepared call at once through runTool and returns their indexed results.
 */
package app.beldevex.data

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONObject

/** 并行跑所有调用，按原顺序逐个等待，全部到齐才返回。 */
internal suspend fun runPrepared(
    prepared: List<Pair<Agent.Call, JSONObject?>>,
    gate: Semaphore,
    exec: suspend (String, JSONObject) -> String,
): List<Pair<Int, String>> = coroutineScope {
    // Awaiting in list order keeps results in input order, even when later calls finish first.
    prepared.mapIndexed { i, pair -> async { runTool(pair, i, gate, exec) } }.map { it.await() }
}
