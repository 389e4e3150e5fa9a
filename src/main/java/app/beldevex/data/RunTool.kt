/*
 * Runs one prepared call under the semaphore and logs each outcome to Diag.
 */
package app.beldevex.data

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONObject

/** 一条工具调用：取槽位（信号量），执行，放槽位。异常当「工具失败」返回，不连坐兄弟调用。 */
internal suspend fun runTool(
    pair: Pair<Agent.Call, JSONObject?>, i: Int,
    gate: Semaphore,
    exec: suspend (String, JSONObject) -> String,
): Pair<Int, String> {
    // A null argument object skips the call with an empty result and takes no permit.
    val args = pair.second ?: return i to ""
    return gate.withPermit {
        val r = runCatching { exec(pair.first.name, args) }
        // 记录哪个工具没跑起来。
        r.exceptionOrNull()?.let { Diag.err("工具 ${pair.first.name}", it) }
        val s = r.getOrElse { "工具没跑成：${it.message ?: "未知原因"}" }
        // The log line is cut to 300 characters with newlines flattened.
        Diag.line("tool ${pair.first.name} -> ${s.take(300).replace('\n', ' ')}")
        i to s
    }
}
