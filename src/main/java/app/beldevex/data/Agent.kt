/*
 * Runs a chat in which the model may call tools. Each round streams a request through Ai.chunks,
 * forwards reasoning and text deltas as Ev events, and collects tool-call fragments by their
 * index. When the model asks for tools, the assistant turn with those calls is appended to
 * messages. The arguments are parsed, runPrepared runs the calls through exec under a semaphore of
 * PARALLEL permits, and each result is appended as a tool message before the next round. The flow
 * ends after the first round with no tool call, or when MAX_ROUNDS rounds are used up.
 */
package app.beldevex.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONArray
import org.json.JSONObject

/**
 * 带工具的一轮问答：流式读回答；模型点了工具就并行跑（[runPrepared]），把结果喂回去再问，
 * 直到它只回正文，或者轮数用完。失败一律经 [agentFailure] 变成那句人话。
 */
object Agent {
    /** 一轮里最多来回几次 */
    private const val MAX_ROUNDS = 6
    /** 同时跑几个工具 */
    private const val PARALLEL = 3

    /**
     * Events emitted by run. Delta and Think arrive as the stream is read, and one Stage per tool
     * call is emitted before the calls run.
     */
    sealed interface Ev {
        /** 正文增量 */
        data class Delta(val text: String) : Ev
        /** 在做哪一步（工具） */
        data class Stage(val text: String) : Ev
        /** 想法增量 */
        data class Think(val text: String) : Ev
    }

    /** 模型点的一次工具调用；arguments 是它写的 JSON 原文。 */
    data class Call(val name: String, val arguments: String, val id: String = "")

    /**
     * messages is created once and grows across rounds, so every request carries the full history,
     * including earlier tool calls and results. The gate is shared by all rounds.
     */
    fun run(
        key: String,
        model: String,
        system: String,
        turns: List<Ai.Turn>,
        tools: JSONArray,
        exec: suspend (String, JSONObject) -> String,
        tag: String = "chat",
    ): Flow<Ev> = flow {
        val messages = Ai.messages(system, turns)
        val gate = Semaphore(PARALLEL)
        /**
         * If every round ends with tool calls, the loop simply runs out and the flow completes
         * with whatever text was streamed.
         */
        for (round in 0 until MAX_ROUNDS) {
            val body = Ai.body(model, messages, stream = true)
            // 最后一轮不给工具，逼它收尾
            if (tools.length() > 0 && round < MAX_ROUNDS - 1) body.put("tools", tools)
            val text = StringBuilder()
            // Sorted by the call's index so the calls come out in index order. Names and arguments
            // arrive in pieces over many chunks and are joined per index. For example, index 0
            // with name pieces "web_" and "search" and argument pieces "{\"qu" and "ery\":\"x\"}"
            // becomes one web_search call with {"query":"x"}.
            val ids = sortedMapOf<Int, String>()
            val names = sortedMapOf<Int, StringBuilder>()
            val args = sortedMapOf<Int, StringBuilder>()
            // Failures in the stream are handed to agentFailure.
            Ai.chunks(key, body, tag).catch { agentFailure(it) }.collect { d ->
                d.optString("reasoning_content").takeIf { it.isNotEmpty() && !d.isNull("reasoning_content") }
                    ?.let { emit(Ev.Think(it)) }
                // Content is also kept in text because the assistant turn for a tool round must
                // carry the same text.
                d.optString("content").takeIf { it.isNotEmpty() && !d.isNull("content") }
                    ?.let { text.append(it); emit(Ev.Delta(it)) }
                // A chunk without tool_calls ends here; return@collect skips only this chunk, not
                // the stream.
                val tc = d.optJSONArray("tool_calls") ?: return@collect
                for (i in 0 until tc.length()) {
                    val c = tc.optJSONObject(i) ?: continue
                    // When index is missing, the position in this chunk's array is used.
                    val at = c.optInt("index", i)
                    // The id comes from whichever chunk carries a non-empty one, and a later one
                    // overwrites an earlier one.
                    c.optString("id").takeIf { it.isNotEmpty() }?.let { ids[at] = it }
                    val f = c.optJSONObject("function") ?: continue
                    f.optString("name").takeIf { it.isNotEmpty() }?.let { names.getOrPut(at) { StringBuilder() }.append(it) }
                    f.optString("arguments").takeIf { it.isNotEmpty() }?.let { args.getOrPut(at) { StringBuilder() }.append(it) }
                }
            }
            // A round with no tool names is the final answer, so the flow ends. A fragment that
            // has an id or arguments but no name never becomes a call.
            if (names.isEmpty()) return@flow
            // A call without an id gets one made from the round and index, e.g. call_2_0 for round
            // 2, index 0, so its tool message can still refer to it.
            val calls = names.map { (at, n) -> Call(n.toString(), args[at]?.toString().orEmpty(), ids[at] ?: "call_${round}_$at") }
            // The assistant turn has to come before its tool results in messages. It carries the
            // raw argument text even when that text is not valid JSON.
            messages.put(JSONObject().put("role", "assistant").put("content", text.toString())
                .put("tool_calls", JSONArray().apply {
                    calls.forEach { c ->
                        put(JSONObject().put("id", c.id).put("type", "function")
                            .put("function", JSONObject().put("name", c.name).put("arguments", c.arguments)))
                    }
                }))
            // 参数不是 JSON 的那条不跑
            val prepared = calls.map { c -> c to runCatching { JSONObject(c.arguments.ifBlank { "{}" }) }.getOrNull() }
            // All Stage events are emitted before any tool starts.
            calls.forEach { emit(Ev.Stage(stageOf(it))) }
            // Each pair holds a call's position in calls and its result. Any empty result is sent
            // as a fixed note saying the arguments were not valid JSON.
            for ((i, r) in runPrepared(prepared, gate, exec)) {
                messages.put(JSONObject().put("role", "tool").put("tool_call_id", calls[i].id)
                    .put("content", r.ifEmpty { "参数不是合法的 JSON，没有执行" }))
            }
        }
    }

    /** 步骤条上的那句 */
    fun stageOf(c: Call): String {
        // Arguments that cannot be parsed become an empty object, so arg returns "" instead of
        // throwing.
        val a = runCatching { JSONObject(c.arguments) }.getOrNull() ?: JSONObject()
        // Trims the value and keeps at most 20 characters, so a long query or URL fits on the step
        // bar.
        fun arg(k: String) = a.optString(k).trim().take(20)
        return when (c.name) {
            "read_usage" -> "翻了翻记录"
            "web_search" -> "上网查「${arg("query")}」"
            "web_fetch" -> "读网页 ${arg("url")}"
            "run_js" -> "跑了一段脚本"
            "open_app_page" -> "打开「${arg("app")}」"
            "send_card" -> "发了一张卡"
            "save_skill" -> "记下做法「${arg("name")}」"
            "read_skill" -> "翻出做法「${arg("name")}」"
            "learn_start" -> "开始看着学「${arg("subject")}」"
            "learn_stop" -> "学完了"
            else -> c.name
        }
    }

    /**
     * Builds one function schema in the OpenAI tool format: a name, a description, an object of
     * typed properties and the list of required names.
     */
    private fun tool(name: String, desc: String, vararg params: Triple<String, String, String>, required: List<String> = emptyList()) =
        JSONObject().put("type", "function").put("function", JSONObject()
            .put("name", name).put("description", desc)
            .put("parameters", JSONObject().put("type", "object")
                .put("properties", JSONObject().apply {
                    for ((n, type, d) in params) put(n, JSONObject().put("type", type).put("description", d).apply {
                        // Array parameters get an empty items object, which leaves the element
                        // type open.
                        if (type == "array") put("items", JSONObject())
                    })
                })
                .put("required", JSONArray(required))))

    /**
     * Shorthand for one (name, type, description) parameter.
     */
    private fun p(name: String, type: String, desc: String) = Triple(name, type, desc)

    /** 工具的说明书（log/ChatTools.exec 负责执行），按名字取。 */
    val TOOLS: Map<String, JSONObject> = listOf(
        tool("read_usage", "翻他在这个会话里的记录：拦截、放行、做成的事。"),
        tool("web_search", "上网搜索，返回几条结果（标题、摘要、链接）。",
            p("query", "string", "要查的词"), p("count", "integer", "要几条，1~8"), required = listOf("query")),
        tool("web_fetch", "读一个网页的正文。", p("url", "string", "完整网址"), required = listOf("url")),
        tool("run_js", "在手机上跑一段 JavaScript，返回它的结果。" + Js.HELP, p("code", "string", "脚本"), required = listOf("code")),
        tool("open_app_page", "打开手机上的一个 app，能搜的直接搜，并把文字放进剪贴板。",
            p("app", "string", "app 的名字或包名"), p("search", "string", "要搜的词"), p("note", "string", "要复制的文字"),
            required = listOf("app")),
        tool("send_card", "发一张卡片，挂在这段回答下面。",
            p("title", "string", "一句话的结果"), p("sub", "string", "副标题"), p("rows", "array", "字段，一行一个 {k, v, note}"),
            p("table", "array", "表格，每行一个字符串数组"), p("note", "string", "接下来要干什么"),
            p("tone", "string", "info / ok / warn"), p("actions", "array", "按钮 {label, do, arg}，do 是 open/url/copy/say"),
            required = listOf("title")),
        tool("save_skill", "把一套做法存下来，下次照着做。",
            p("name", "string", "名字"), p("desc", "string", "一句话说明"), p("body", "string", "全文"),
            p("common", "boolean", "通用手法传 true"), required = listOf("name", "body")),
        tool("read_skill", "取出一条存过的做法的全文。", p("name", "string", "名字"), required = listOf("name")),
        tool("learn_start", "开始看着他操作手机，记下他怎么做。", p("subject", "string", "学什么"), required = listOf("subject")),
        tool("learn_stop", "停止看着学，把看到的存成做法。"),
    ).associateBy { it.getJSONObject("function").getString("name") }

    /**
     * Names with no entry in TOOLS are skipped without error, and the result follows the order of
     * names.
     */
    fun tools(names: Collection<String>): JSONArray = JSONArray().apply { names.mapNotNull { TOOLS[it] }.forEach { put(it) } }
}
