/*
 * Asks a chat-completions service whether a typed reason for opening an app holds up, and maps the
 * reply to a three-way verdict. judge builds a system prompt from the rules (normalized by
 * rulesOf) plus the recently used reasons, POSTs it along with the app label and the reason, and
 * passes the reply text to parse. A blank key, an empty reason, a non-2xx status, any exception or
 * an unrecognized reply all yield Down, so Down means "could not decide", not "rejected".
 */
package app.beldevex.data

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * 判官：让模型判断一句打开理由算不算成立。
 *
 * 没有钥匙、理由为空、请求出错或回复认不出时都给 [Verdict.Down]。
 */
object ReasonJudge {

    /**
     * Custom getter, so the URL is evaluated again on every access rather than fixed when the
     * object initializes.
     */
    private val ENDPOINT get() = Ai.url("/chat/completions")

    /** 默认规则 */
    const val DEFAULT_PROMPT =
        "只要这句话里能看出他打开它要做什么，就算成立 —— 不需要写清几点、几分钟，也不需要解释为什么是现在。只有这几种不算：什么具体事都没说（「看看」「随便」「刷一下」「没什么」这种）、只表达情绪或抱怨、明显在凑字数、跟最近用过的那几条其实是同一件事只换了说法。拿不准的时候算成立。"

    /** 旧默认规则：还存着它的按当前默认处理 */
    const val LEGACY_PROMPT =
        "理由要具体到事：打开它要做什么、为什么是现在、大概多久走。空话、套话、只表达情绪、只是描述要用这个应用，都不算。"

    /** 接在规则后面的系统提示，%s 处填最近用过的理由 */
    internal val SYSTEM_TAIL =
        "\n他最近用过的理由（说的还是同一件事才算重复；换了一件新事情就不算）：\n%s\n" +
            "\n只输出一行，不要解释、不要引号：\nOK\n或\nNO|一句不超过 14 个字的提示，指出哪里不行"

    /** 空规则或旧默认规则都换成当前默认规则 */
    fun rulesOf(rules: String): String = rules.trim().let { r ->
        if (r.isBlank() || r == LEGACY_PROMPT) DEFAULT_PROMPT else r
    }

    /**
     * Ok and Reject come only from parse; every failure path in judge and parse produces Down.
     */
    sealed interface Verdict {
        data object Ok : Verdict
        data class Reject(val hint: String) : Verdict
        /** 调不通 / 没有钥匙 / 回错了 */
        data object Down : Verdict
    }

    suspend fun judge(
        apiKey: String,
        appLabel: String,
        text: String,
        used: List<String>,
        rules: String,
    ): Verdict = withContext(Dispatchers.IO) {
        // Blank key or blank reason returns Down before any network call; for example, "  " trims
        // to "" and is never sent.
        if (apiKey.isBlank()) return@withContext Verdict.Down
        val reason = text.trim()
        if (reason.isEmpty()) return@withContext Verdict.Down

        // Each used reason becomes a "- " line; an empty list gets a placeholder so the %s slot in
        // SYSTEM_TAIL is never blank.
        val usedBlock = if (used.isEmpty()) "（没有）" else used.joinToString("\n") { "- $it" }
        val system = rulesOf(rules) + SYSTEM_TAIL.format(usedBlock)

        val body = JSONObject().apply {
            put("model", "deepseek-chat")
            put("max_tokens", 40)          // 要的只是一行
            put("temperature", 0.0)        // 同一句理由，判决不能飘
            put("stream", false)
            put("messages", JSONArray().apply {
                put(JSONObject().apply { put("role", "system"); put("content", system) })
                put(JSONObject().apply {
                    put("role", "user")
                    put("content", "应用：$appLabel\n他写的：$reason")
                })
            })
        }.toString()

        var conn: HttpURLConnection? = null
        try {
            conn = (URL(ENDPOINT).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                // These timeouts (2.5 s connect, 3.5 s read) bound how long judge can stay
                // suspended waiting on the server.
                connectTimeout = 2500
                readTimeout = 3500
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Authorization", "Bearer $apiKey")
            }
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // A non-2xx status returns Down without reading the body; the finally block still
            // disconnects.
            if (conn.responseCode !in 200..299) return@withContext Verdict.Down
            val raw = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            // Missing choices, message or content makes content empty, and parse turns that into
            // Down.
            val content = runCatching {
                JSONObject(raw).getJSONArray("choices").getJSONObject(0)
                    .getJSONObject("message").getString("content").trim()
            }.getOrNull().orEmpty()
            parse(content)
        } catch (e: Exception) {
            Verdict.Down
        } finally {
            conn?.disconnect()
        }
    }

    /** 第一条非空行：OK / NO|提示。认不出的输出算 Down */
    internal fun parse(content: String): Verdict {
        // Only the first non-blank line is used; for example, "\n ok\nbecause" gives "ok", which
        // matches OK after uppercasing.
        val first = content.lineSequence().firstOrNull { it.isNotBlank() }?.trim().orEmpty()
        if (first.isEmpty()) return Verdict.Down
        // The tag is the text before '|', or the whole line if there is no '|', so "Pass" and
        // "no|..." both match.
        val tag = first.substringBefore('|').trim().uppercase()
        return when (tag) {
            "OK", "PASS" -> Verdict.Ok
            "NO", "REJECT" -> {
                // With no '|', the hint is empty and the fallback text is used; straight and
                // corner quotes around the hint are stripped.
                val hint = first.substringAfter('|', "").trim().trim('"', '「', '」')
                Verdict.Reject(hint.ifBlank { "这条不算，说点具体的" })
            }
            else -> Verdict.Down
        }
    }
}
