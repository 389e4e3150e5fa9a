/*
 * AiStub: a local stand-in for the AI service the app talks to (an OpenAI-format chat-completions
 * host, https://api.deepseek.com by default), which can't be reached here. It is NOT the real
 * service and no language model: each answer is computed from the request by the plain rules in
 * [reply] — the last user message, the output format the system prompt asks for, a tool named in
 * the message becomes a tool call, a tool result becomes the reply.
 *
 * Endpoints (all POST, JSON bodies, "Authorization: Bearer <any non-empty key>"):
 *   /chat/completions   messages/tools/stream as the app sends them; stream=true answers as
 *                       server-sent events (delta chunks with content, reasoning_content for a
 *                       "reasoner" model, tool_calls), otherwise one JSON completion.
 *   /v1/tools/search    {query, count} -> {results:[{title, url, summary, site_name, date}]}
 *                       made from the query; each url is this server's /v1/tools/page.
 *   /v1/tools/fetch     {url} -> {title, content}: really fetches the url and strips the markup.
 *   /v1/tools/tts       {text, voice_id} -> audio/wav, a tone whose length follows the text.
 *   GET /v1/tools/page?q=  a small HTML page about q (what the search hits point at).
 *   GET /wordbooks/<file>  a wordbook file from stubs/wordbooks/ (qwerty-learner JSON), standing
 *                       in for the raw.githubusercontent.com dicts; the setting Store.wordBase =
 *                       "http://127.0.0.1:<port>/wordbooks/" points the download at it.
 *
 * Start: in-process with AiStub.start(port) (port 0 = any free port), or `main(port)`.
 * Point the app at it with the setting Store.aiBase = "http://127.0.0.1:<port>".
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object AiStub {

    fun start(port: Int = 0): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "ai-stub").apply { isDaemon = true } }
        route(server, "/chat/completions", ::chat)
        route(server, "/v1/tools/search", ::search)
        route(server, "/v1/tools/fetch", ::fetch)
        route(server, "/v1/tools/tts", ::tts)
        server.createContext("/v1/tools/page") { ex -> page(ex) }
        server.createContext("/wordbooks/") { ex -> wordbook(ex) }
        server.start()
        return server
    }

    private fun route(server: HttpServer, path: String, handle: (HttpExchange, JSONObject) -> Unit) {
        server.createContext(path) { ex ->
            try {
                if (ex.requestMethod != "POST") return@createContext send(ex, 405, "method not allowed")
                val auth = ex.requestHeaders.getFirst("Authorization").orEmpty()
                if (auth.removePrefix("Bearer").isBlank())
                    return@createContext send(ex, 401, JSONObject().put("error", "missing key").toString())
                val body = runCatching { JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)) }.getOrNull()
                    ?: return@createContext send(ex, 400, JSONObject().put("error", "body is not JSON").toString())
                handle(ex, body)
            } catch (e: Exception) {
                runCatching { send(ex, 500, JSONObject().put("error", e.toString()).toString()) }
            } finally {
                ex.close()
            }
        }
    }

    // ───────────── chat ─────────────

    /** One answer: either text or tool calls (name → arguments JSON). */
    class Answer(val text: String, val calls: List<Pair<String, JSONObject>> = emptyList(), val think: String = "")

    private fun chat(ex: HttpExchange, req: JSONObject) {
        val model = req.optString("model")
        val a = reply(req)
        if (!req.optBoolean("stream")) {
            val msg = JSONObject().put("role", "assistant").put("content", a.text)
            if (a.calls.isNotEmpty()) msg.put("tool_calls", callsJson(a.calls, withArgs = true))
            if (a.think.isNotEmpty()) msg.put("reasoning_content", a.think)
            return send(ex, 200, JSONObject().put("id", "stub").put("object", "chat.completion").put("model", model)
                .put("choices", JSONArray().put(JSONObject().put("index", 0).put("message", msg)
                    .put("finish_reason", if (a.calls.isEmpty()) "stop" else "tool_calls")))
                .toString(), "application/json")
        }
        ex.responseHeaders.add("Content-Type", "text/event-stream; charset=utf-8")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        fun event(delta: JSONObject, finish: String? = null) {
            val chunk = JSONObject().put("id", "stub").put("object", "chat.completion.chunk").put("model", model)
                .put("choices", JSONArray().put(JSONObject().put("index", 0).put("delta", delta)
                    .put("finish_reason", finish ?: JSONObject.NULL)))
            out.write("data: $chunk\n\n".toByteArray(Charsets.UTF_8)); out.flush()
        }
        event(JSONObject().put("role", "assistant").put("content", ""))
        a.think.chunked(6).forEach { event(JSONObject().put("reasoning_content", it)) }
        a.text.chunked(4).forEach { event(JSONObject().put("content", it)) }
        a.calls.forEachIndexed { i, (name, args) ->
            event(JSONObject().put("tool_calls", JSONArray().put(JSONObject().put("index", i).put("id", "call_$i$name")
                .put("type", "function").put("function", JSONObject().put("name", name).put("arguments", "")))))
            args.toString().chunked(16).forEach { piece ->
                event(JSONObject().put("tool_calls", JSONArray().put(JSONObject().put("index", i)
                    .put("function", JSONObject().put("arguments", piece)))))
            }
        }
        event(JSONObject(), if (a.calls.isEmpty()) "stop" else "tool_calls")
        out.write("data: [DONE]\n\n".toByteArray(Charsets.UTF_8)); out.flush()
    }

    private fun callsJson(calls: List<Pair<String, JSONObject>>, withArgs: Boolean) = JSONArray().apply {
        calls.forEachIndexed { i, (name, args) ->
            put(JSONObject().put("id", "call_$i$name").put("type", "function")
                .put("function", JSONObject().put("name", name).put("arguments", if (withArgs) args.toString() else "")))
        }
    }

    /** The rules, first match wins. */
    fun reply(req: JSONObject): Answer {
        val msgs = req.optJSONArray("messages") ?: JSONArray()
        val all = (0 until msgs.length()).mapNotNull { msgs.optJSONObject(it) }
        val system = all.filter { it.optString("role") == "system" }.joinToString("\n") { it.optString("content") }
        val last = all.lastOrNull() ?: return Answer("")
        val user = all.lastOrNull { it.optString("role") == "user" }?.optString("content").orEmpty().trim()
        val think = if ("reasoner" in req.optString("model")) "他问的是「${user.take(40)}」，先看要答什么。" else ""

        // A tool result becomes the reply: the results after the last assistant turn, in order.
        if (last.optString("role") == "tool") {
            val results = all.takeLastWhile { it.optString("role") == "tool" }.map { it.optString("content") }
            return Answer(results.joinToString("\n\n").trim(), think = think)
        }
        // A tool named in the message becomes a tool call (only tools the request offers).
        val tools = req.optJSONArray("tools") ?: JSONArray()
        val offered = (0 until tools.length()).mapNotNull { tools.optJSONObject(it)?.optJSONObject("function") }
        val named = offered.filter { Regex("\\b${Regex.escape(it.optString("name"))}\\b").containsMatchIn(user) }
            .sortedBy { user.indexOf(it.optString("name")) }
        if (named.isNotEmpty()) return Answer("", named.map { it.optString("name") to argsFor(it, user) }, think)

        // The format the system prompt asks for.
        if ("NO|" in system) return Answer(verdict(user))
        if ("编号|" in system) return Answer(pickNumbered(user, limitOf(system) ?: 18))
        if ("JSON 对象" in system || "JSON object" in system) return Answer(fillJson(system, user))
        if ("减号" in system) {
            val line = user.lines().map { it.trim() }.lastOrNull { it.isNotEmpty() && !it.endsWith("：") }.orEmpty()
            return Answer(line.ifBlank { "-" }.take(limitOf(system) ?: 40))
        }
        // Plain chat: answer the last thing said.
        return Answer(chatReply(user), think = think)
    }

    /** "不超过 N 个字" in the prompt. */
    private fun limitOf(s: String) = Regex("不超过 ?(\\d+) ?个字").find(s)?.groupValues?.get(1)?.toIntOrNull()

    private fun chatReply(user: String): String {
        val said = user.lines().lastOrNull { it.isNotBlank() }?.trim().orEmpty()
        if (said.isEmpty()) return "你还没说话。"
        val parts = said.split(Regex("[，。,.！!？?；;\\s]+")).filter { it.isNotBlank() }
        return buildString {
            append("你说的是「").append(said.take(60)).append("」。")
            if (parts.size > 1) {
                append("\n\n拆开看：\n")
                parts.take(5).forEachIndexed { i, p -> append(i + 1).append(". ").append(p).append('\n') }
            }
        }.trim()
    }

    /** Arguments for a named tool: a JSON object written after the name is taken as is; otherwise
     *  a url parameter gets the first link in the message and the required strings get the rest. */
    private fun argsFor(fn: JSONObject, user: String): JSONObject {
        val name = fn.optString("name")
        val after = user.substringAfter(name).trim()
        if (after.startsWith("{")) runCatching { return JSONObject(after.substring(0, after.lastIndexOf('}') + 1)) }
        val url = Regex("https?://\\S+").find(user)?.value.orEmpty()
        val rest = after.replace(url, "").trim().trim('：', ':', '，', ',', '「', '」').trim()
            .ifEmpty { user.replace(name, "").replace(url, "").trim() }
        val params = fn.optJSONObject("parameters")
        val props = params?.optJSONObject("properties") ?: JSONObject()
        val required = params?.optJSONArray("required")?.let { r -> (0 until r.length()).map { r.optString(it) } }.orEmpty()
        val out = JSONObject()
        for (k in props.keys()) {
            val type = props.optJSONObject(k)?.optString("type").orEmpty()
            when {
                k == "url" -> if (url.isNotEmpty()) out.put(k, url)
                type == "integer" || type == "number" ->
                    Regex("\\d+").find(rest)?.value?.let { out.put(k, it.toInt()) }
                type == "string" && k in required -> out.put(k, rest)
            }
        }
        return out
    }

    /** One-line verdict "OK" / "NO|hint" on the sentence after the last colon: a reason counts
     *  when it says something to do (4+ characters that are not just filler). */
    private fun verdict(user: String): String {
        val said = user.lines().last().substringAfter("：").trim()
        val filler = Regex("[看随便刷一下没什么的了啊吧呢嗯哦\\s。，.!！?？]")
        return if (said.replace(filler, "").length >= 4) "OK" else "NO|说说打开它要做什么"
    }

    /** "N|why" for the first numbered candidate not listed as done today. */
    private fun pickNumbered(user: String, limit: Int): String {
        val done = user.lines().firstOrNull { it.startsWith("今天已经做过") }.orEmpty()
        val items = user.lines().mapNotNull { Regex("^(\\d+)\\. ([^：]+)").find(it.trim()) }
            .map { it.groupValues[1] to it.groupValues[2].trim() }
        val pick = items.firstOrNull { it.second !in done } ?: items.firstOrNull() ?: return ""
        return "${pick.first}|" + "现在就去做${pick.second}吧".take(limit)
    }

    /** The example object the prompt gives, with its label/why taken from the request. */
    private fun fillJson(system: String, user: String): String {
        val s = system.indexOf('{')
        val e = system.lastIndexOf('}')
        val o = if (s in 0 until e) runCatching { JSONObject(system.substring(s, e + 1)) }.getOrNull() else null
        val first = user.lines().firstOrNull { it.isNotBlank() }?.trim().orEmpty()
        if (o == null) return JSONObject().put("text", first).toString()
        if (o.has("label")) o.put("label", first.take(10))
        if (o.has("why")) o.put("why", first)
        return o.toString()
    }

    // ───────────── tools ─────────────

    private fun search(ex: HttpExchange, req: JSONObject) {
        val q = req.optString("query").trim()
        val n = req.optInt("count", 4).coerceIn(1, 8)
        val host = "http://" + ex.requestHeaders.getFirst("Host")
        val words = q.split(Regex("\\s+")).filter { it.isNotBlank() }
        val results = JSONArray()
        for (i in 1..n) {
            val w = words[(i - 1) % words.size.coerceAtLeast(1)].ifEmpty { q }
            results.put(JSONObject()
                .put("title", "$q（$i）")
                .put("url", "$host/v1/tools/page?q=" + URLEncoder.encode("$q $i", "UTF-8"))
                .put("summary", "「$w」在「$q」里的第 $i 条结果。")
                .put("site_name", "stub")
                .put("date", java.time.LocalDate.now().toString()))
        }
        send(ex, 200, JSONObject().put("results", if (q.isEmpty()) JSONArray() else results).toString(), "application/json")
    }

    private fun page(ex: HttpExchange) {
        try {
            val q = URLDecoder.decode(ex.requestURI.rawQuery.orEmpty().substringAfter("q=", ""), "UTF-8")
            send(ex, 200, "<html><head><title>$q</title></head><body><h1>$q</h1>" +
                "<p>这一页讲的是「$q」。</p></body></html>", "text/html; charset=utf-8")
        } finally { ex.close() }
    }

    private fun fetch(ex: HttpExchange, req: JSONObject) {
        val url = req.optString("url").trim()
        val html = runCatching {
            val c = URL(url).openConnection() as HttpURLConnection
            c.connectTimeout = 5000; c.readTimeout = 8000
            c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }.also { c.disconnect() }
        }.getOrNull() ?: return send(ex, 502, JSONObject().put("error", "fetch failed").toString())
        val title = Regex("(?is)<title>(.*?)</title>").find(html)?.groupValues?.get(1)?.trim().orEmpty()
        val text = html.replace(Regex("(?is)<(script|style|head)[^>]*>.*?</\\1>"), " ")
            .replace(Regex("(?i)<br\\s*/?>|</(p|div|h\\d|li|tr)>"), "\n")
            .replace(Regex("<[^>]+>"), " ")
            .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
            .lines().map { it.replace(Regex("[ \\t]+"), " ").trim() }.filter { it.isNotEmpty() }.joinToString("\n")
        send(ex, 200, JSONObject().put("title", title).put("content", text).toString(), "application/json")
    }

    /** 16-bit mono 16 kHz WAV: 120 ms of tone per character, pitch by voice. */
    private fun tts(ex: HttpExchange, req: JSONObject) {
        val text = req.optString("text").trim()
        if (text.isEmpty()) return send(ex, 400, JSONObject().put("error", "no text").toString())
        val rate = 16000
        val hz = if (req.optString("voice_id") == "tide") 180.0 else 300.0
        val samples = rate * 120 / 1000 * text.length
        val pcm = ByteArrayOutputStream(samples * 2)
        for (i in 0 until samples) {
            val v = (Math.sin(2 * Math.PI * hz * i / rate) * 8000).toInt()
            pcm.write(v and 0xff); pcm.write((v shr 8) and 0xff)
        }
        val data = pcm.toByteArray()
        val wav = ByteArrayOutputStream()
        fun le(n: Int, bytes: Int) { for (b in 0 until bytes) wav.write((n shr (8 * b)) and 0xff) }
        wav.write("RIFF".toByteArray()); le(36 + data.size, 4); wav.write("WAVE".toByteArray())
        wav.write("fmt ".toByteArray()); le(16, 4); le(1, 2); le(1, 2); le(rate, 4); le(rate * 2, 4); le(2, 2); le(16, 2)
        wav.write("data".toByteArray()); le(data.size, 4); wav.write(data)
        sendBytes(ex, 200, wav.toByteArray(), "audio/wav")
    }

    /** Files are looked up in stubs/wordbooks/ under the working directory; only plain names. */
    private fun wordbook(ex: HttpExchange) {
        try {
            val name = ex.requestURI.path.removePrefix("/wordbooks/")
            val f = java.io.File("stubs/wordbooks", name)
            if (ex.requestMethod != "GET" || name.isEmpty() || '/' in name || name.startsWith(".") || !f.isFile)
                return send(ex, 404, JSONObject().put("error", "no such wordbook").toString())
            sendBytes(ex, 200, f.readBytes(), "application/json; charset=utf-8")
        } finally { ex.close() }
    }

    private fun send(ex: HttpExchange, code: Int, body: String, type: String = "application/json") =
        sendBytes(ex, code, body.toByteArray(Charsets.UTF_8), type)

    private fun sendBytes(ex: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

fun main(args: Array<String>) {
    val server = AiStub.start(args.firstOrNull()?.toIntOrNull() ?: 8765)
    println("AiStub on http://127.0.0.1:${server.address.port}")
    Thread.currentThread().join()
}
