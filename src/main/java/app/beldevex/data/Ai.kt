/*
 * Sends OpenAI-style chat completion requests over HttpURLConnection. ask returns one complete
 * answer. chunks reads a server-sent event stream line by line, and stream narrows that stream to
 * text. Every request goes through post, which rejects a blank key, logs a Diag line, writes the
 * JSON body and throws HttpError for a non-2xx status. messages and body build the request JSON
 * that Agent also uses. humanError turns any failure into a short message for the user.
 */
package app.beldevex.data

import app.beldevex.AppContextHolder
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 唯一的 AI 客户端：OpenAI 格式的 chat/completions，地址取 [Store.aiBase]。
 * ReasonJudge、ScriptAi、WebSearch、Tts 也经 [url] 拿同一个地址。
 */
object Ai {
    /** 默认服务地址 */
    const val BASE = "https://api.deepseek.com"

    /** 可选模型：id → 设置页上的名字 */
    val MODELS: List<Pair<String, String>> = listOf(
        "deepseek-chat" to "对话",
        "deepseek-reasoner" to "推理",
    )

    /**
     * Role and content go into the request exactly as given.
     */
    data class Turn(val role: String, val content: String)

    /** 服务回了非 2xx */
    class HttpError(val code: Int, val body: String) : IOException("http $code")

    /** 服务地址 + 路径；没有 Context 时用默认地址 */
    fun url(path: String): String =
        (AppContextHolder.ctx?.let { Store(it).aiBase } ?: BASE).trimEnd('/') + path

    /** 一问一答，不流式。 */
    suspend fun ask(key: String, model: String, system: String, user: String, maxTokens: Int, tag: String): String =
        withContext(Dispatchers.IO) {
            // Sent with stream set to false, and max_tokens limits the length of the answer.
            val body = body(model, messages(system, listOf(Turn("user", user))), stream = false)
                .put("max_tokens", maxTokens)
            // Allows 30 s for the read. use closes the stream after the whole body is read.
            val raw = post(key, body, tag, readMs = 30_000).use { it.bufferedReader(Charsets.UTF_8).readText() }
            // Only the first choice is used. A reply with no choices throws JSONException, which
            // humanError reports as an unreadable reply.
            JSONObject(raw).getJSONArray("choices").getJSONObject(0)
                .getJSONObject("message").optString("content").trim()
        }

    /** 流式回答，只出正文的增量。 */
    fun stream(key: String, model: String, system: String, turns: List<Turn>, tag: String): Flow<String> =
        chunks(key, body(model, messages(system, turns), stream = true), tag)
            .mapNotNull { d -> d.optString("content").takeIf { d.has("content") && !d.isNull("content") && it.isNotEmpty() } }

    /** 一条失败换成给人看的话。 */
    fun humanError(e: Throwable): String = when (e) {
        is HttpError -> when (e.code) {
            // Specific status codes are matched before the 500..599 range. Below, the timeout,
            // unknown-host and connect exceptions are all IOExceptions, so they must stay ahead of
            // the general IOException branch.
            400 -> "请求格式不对"
            401 -> "API key 不对"
            402 -> "账户余额不足"
            422 -> "参数不对"
            429 -> "问得太频繁，等一下"
            in 500..599 -> "AI 服务暂时不可用"
            else -> "AI 没回上来（${e.code}）"
        }
        is SocketTimeoutException -> "网络太慢，等了太久没回"
        is UnknownHostException, is java.net.ConnectException -> "网络不通"
        is IOException -> "网络断了：${e.message ?: "未知原因"}"
        is org.json.JSONException -> "回来的东西看不懂"
        else -> e.message ?: "出错了"
    }

    /**
     * A system message is added only when system is not blank, and the turns follow in the order
     * given.
     */
    internal fun messages(system: String, turns: List<Turn>): JSONArray = JSONArray().apply {
        if (system.isNotBlank()) put(JSONObject().put("role", "system").put("content", system))
        for (t in turns) put(JSONObject().put("role", t.role).put("content", t.content))
    }

    /**
     * Shared by ask, stream and Agent.run. Callers add fields such as max_tokens or tools to the
     * returned object.
     */
    internal fun body(model: String, messages: JSONArray, stream: Boolean): JSONObject =
        JSONObject().put("model", model).put("messages", messages).put("stream", stream)

    /** 流式请求：逐个吐出 choices[0].delta。 */
    internal fun chunks(key: String, body: JSONObject, tag: String): Flow<JSONObject> = flow {
        // Sets stream to true on the caller's body in place. The 60 s read timeout applies to each
        // blocking read, so it limits silence between lines, not the length of the whole answer.
        post(key, body.put("stream", true), tag, readMs = 60_000).bufferedReader(Charsets.UTF_8).use { r ->
            while (true) {
                val line = r.readLine() ?: break
                // Blank keep-alive lines and other event fields are skipped.
                if (!line.startsWith("data:")) continue
                val data = line.removePrefix("data:").trim()
                // The server's end marker stops reading even if the connection stays open.
                if (data == "[DONE]") break
                // Events without choices are skipped. A data line that is not valid JSON throws,
                // and the flow ends with JSONException.
                val choice = JSONObject(data).optJSONArray("choices")?.optJSONObject(0) ?: continue
                choice.optJSONObject("delta")?.let { emit(it) }
            }
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Returns the open response stream, which the caller must close. ask and chunks both close it
     * with use.
     */
    private fun post(key: String, body: JSONObject, tag: String, readMs: Int): java.io.InputStream {
        // A blank key fails before any connection is opened.
        if (key.isBlank()) throw IllegalStateException("还没填 API key")
        Diag.line("ai $tag ${body.optString("model")}")
        val conn = (URL(url("/chat/completions")).openConnection() as HttpURLConnection).apply {
            // Allows 8 s to connect. The read timeout differs by caller.
            requestMethod = "POST"; connectTimeout = 8_000; readTimeout = readMs; doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Authorization", "Bearer $key")
        }
        // Writing the body sends the request. responseCode then blocks until the status line
        // arrives.
        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        if (code !in 200..299) {
            // errorStream can be null, and then the HttpError carries an empty body.
            val err = conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            conn.disconnect()
            throw HttpError(code, err)
        }
        return conn.inputStream
    }
}
