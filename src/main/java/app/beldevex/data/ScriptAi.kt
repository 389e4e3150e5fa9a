/*
 * Turns a plain-language request into a step script through a chat-completion API, and supplies
 * content for script steps: generated material, web lookups reduced to field rows, and a yes/no
 * verdict on a written note. Every public entry runs on Dispatchers.IO and goes through post,
 * which sends one system and one user message and returns the reply text. compose passes the reply
 * to parse and then ScriptCheck, with at most one retry. material and lookup keep in-memory maps
 * keyed by UTC epoch day, so a repeat call on the same day skips the network; they store only
 * non-empty or successful results.
 */
package app.beldevex.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** 把一句大白话翻成剧本。 */
object ScriptAi {

    /**
     * Result of compose. Failures that do not come from ScriptCheck (no key, a short request, a
     * network error, an unparsable reply) are all tagged AMBIGUOUS.
     */
    sealed interface Composed {
        data class Ok(val script: Script) : Composed
        data class Fail(val reason: String, val kind: ScriptCheck.Kind) : Composed
    }

    /**
     * A getter, so Ai.url is evaluated again on every post rather than once.
     */
    private val ENDPOINT get() = Ai.url("/chat/completions")

    // 结果缓存：同一句、同一天，AI 不会翻出第二个版本。
    private val cache = mutableMapOf<String, List<String>>()

    suspend fun compose(store: Store, want: String, taken: Set<String>, groups: List<String>): Composed =
        withContext(Dispatchers.IO) {
            if (!store.aiReady) return@withContext Composed.Fail("还没填 AI key", ScriptCheck.Kind.AMBIGUOUS)
            // Requests shorter than four characters after trimming are rejected before any network
            // call; for example, "跑步" has two.
            if (want.trim().length < 4) return@withContext Composed.Fail("再说清楚一点", ScriptCheck.Kind.AMBIGUOUS)
            // 允许一次返工
            var feedback = ""
            // At most two model calls. The second happens only when the first script fails the
            // check with kind PARAM, and its prompt carries the check's reason as feedback. Any
            // other failure, or any failure on the second pass, returns at once.
            repeat(2) {
                val user = buildString {
                    appendLine(want.trim())
                    appendLine("可以放到这些分组：${groups.joinToString("、")}")
                    appendLine("已经有这些动作（不能重名）：${taken.joinToString("、")}")
                    if (feedback.isNotEmpty()) appendLine(feedback)
                }
                // Network, HTTP and reply-format errors end the call without a retry.
                val raw = try {
                    post(store.aiKey, SYSTEM, user, maxTok = 900, tConn = 6_000, tRead = 25_000)
                } catch (e: Throwable) {
                    return@withContext Composed.Fail(Ai.humanError(e), ScriptCheck.Kind.AMBIGUOUS)
                }
                val script = parse(raw) ?: return@withContext Composed.Fail("回的不是剧本", ScriptCheck.Kind.AMBIGUOUS)
                when (val v = ScriptCheck.check(script, taken)) {
                    is ScriptCheck.Result.Ok -> return@withContext Composed.Ok(script)
                    is ScriptCheck.Result.Bad -> {
                        // 只有参数越界才返工，且只返工一次
                        if (v.kind == ScriptCheck.Kind.PARAM && it == 0) feedback = "上一版有问题：${v.reason}"
                        else return@withContext Composed.Fail(v.reason, v.kind)
                    }
                }
            }
            Composed.Fail("", ScriptCheck.Kind.AMBIGUOUS)
        }

    private fun parse(raw: String): Script? {
        // Strips an optional code fence. For "ok ```json {"a":1} ```", the text after ```json is "
        // {"a":1} ```"; cutting at the last ``` and trimming leaves {"a":1}. With no fence, the
        // whole reply is kept.
        val json = (if ("```json" in raw) raw.substringAfter("```json") else raw.substringAfter("```", raw))
            .substringBeforeLast("```").trim()
        // 抠出最外层那对花括号里面的
        val s = json.indexOf('{'); val e = json.lastIndexOf('}')
        if (s < 0 || e <= s) return null
        // Malformed JSON and any exception from ScriptCodec both become null, which compose
        // reports as not a script.
        return runCatching { ScriptCodec.fromJson(JSONObject(json.substring(s, e + 1))) }.getOrNull()
    }

    /**
     * 让 AI 给这一步出材料（题目、短文、选项、单词），一行一条。
     *
     * 没 key 或出错返回空。空结果不缓存。
     */
    /**
     * @param prev 前一步给的东西。quiz 的 src 是 prev 时拿它出题。
     */
    suspend fun material(store: Store, label: String, step: ScriptStep, prev: String = ""): List<String> =
        withContext(Dispatchers.IO) {
            if (!store.aiReady) return@withContext emptyList()
            // 按天缓存：大模型昨天给的今天不再用
            val day = System.currentTimeMillis() / 86_400_000L
            // Only a quiz with src prev and non-blank prev text is built from prev. Its hash joins
            // the cache key, so different earlier content gets fresh questions.
            val chained = step.src == "prev" && prev.isNotBlank()
            // A new day number at UTC midnight makes older keys unreachable, though their entries
            // stay in the map.
            val key = "$label|${step.id}|${step.text}|$day|${if (chained) prev.hashCode() else ""}"
            cache[key]?.let { return@withContext it }

            // An unknown step id returns empty before any request is sent.
            val prompt = when (step.id) {
                "quiz" -> if (chained) buildString {
                    append("只根据下面这段材料出 ${step.count} 道题，答案必须能在材料里找到。\n")
                    append("材料：\n"); append(prev.take(1500))
                    append("\n出 ${step.count} 行，每行「问题|答案」，不要编号，不要多写别的。")
                } else buildString {
                    append(step.text.ifBlank { "最近读到的东西" })
                    append("。出 ${step.count} 道简单题。只输出 ${step.count} 行，每行「问题|答案」，不要编号，不要多写别的。")
                }
                "read" -> "写一段 120~200 字的中文短文。主题：${step.text.ifBlank { "随便一件今天值得注意的小事" }}。只输出正文，不要标题、不要解释。"
                "pick" -> "给 ${step.count} 个选项：${step.text.ifBlank { "现在能做的小事" }}。每条不超过 12 个字，一行一条，不要编号、不要解释。"
                "words" -> "${step.count} 个常用英语单词，只输出每行「单词|中文」。"
                else -> return@withContext emptyList()
            }
            val text = try {
                post(store.aiKey, "你只输出要的内容本身，不要开场白。", prompt, maxTok = 500, tConn = 5_000, tRead = 15_000)
            } catch (e: Throwable) { return@withContext emptyList() }
            // Each line is trimmed and stripped of leading bullet marks such as - or •, and blank
            // lines are dropped, leaving one entry per row.
            val rows = text.lineSequence()
                .map { it.trim().trimStart(*BULLETS).trim() }
                .filter { it.isNotBlank() }.toList()
            // An empty result is returned but not cached, so the next call asks the model again.
            if (rows.isEmpty()) return@withContext emptyList()
            cache[key] = rows
            rows
        }

    /**
     * 联网查资料的结果。
     */
    sealed interface Looked {
        data class Ok(val rows: List<LookupRow>, val hits: List<WebSearch.Hit>) : Looked
        data class Fail(val why: String) : Looked
    }
    /**
     * src is the [n] number the model cited, which is the 1-based position in Looked.Ok.hits; it
     * is 0 when none was given.
     */
    data class LookupRow(val field: String, val value: String, val src: Int)

    // 同一天同一个主体查到了就不搜第二次；失败不记，下次再查
    private val lookups = mutableMapOf<String, Looked>()

    suspend fun lookup(store: Store, label: String, step: ScriptStep): Looked = withContext(Dispatchers.IO) {
        if (!store.aiReady) return@withContext Looked.Fail("还没填 AI key")
        val day = System.currentTimeMillis() / 86_400_000L
        /**
         * Only an Ok result is stored under this key; search errors, extraction errors and empty
         * extractions are retried on the next call.
         */
        val key = "$day|$label|${step.text}|${step.items.joinToString(",")}|${step.deep}"
        lookups[key]?.let { return@withContext it }
        fun stop(why: String) = Looked.Fail(why)

        // step.text 是搜索词本身
        val hits = when (val r = WebSearch.search(store.aiKey, step.text, step.count)) {
            is WebSearch.Outcome.Err -> return@withContext stop(r.why)
            is WebSearch.Outcome.Ok -> r.hits
        }
        // 要正文就只抓第一条结果
        val body = if (!step.deep) "" else (hits.firstOrNull()?.let {
            // With deep set, only the first hit's page is fetched. A fetch error or a blank page
            // gives no body, and a page is cut to 2000 characters.
            runCatching { WebSearch.fetch(store.aiKey, it.url) }.getOrDefault("")
        }.orEmpty()).takeIf { it.isNotBlank() }?.take(2_000).orEmpty()

        /**
         * Up to five hits are labelled [1]..[5] for the model to cite, each with its snippet cut
         * to 600 characters. The page body follows, and the 6000-character cap applies last, so it
         * trims the body first.
         */
        val material = buildString {
            hits.take(5).forEachIndexed { i, h ->
                append("[${i + 1}] ${h.title} ${h.site}${if (h.date.isNotBlank()) " " + h.date else ""}\n")
                append(h.text.take(600)); append('\n')
            }
            append(body)
        }.take(6_000)

        // 没有 items 就让它从资料里自己挑几项
        val ask = if (step.items.isEmpty()) "从材料里挑 4~6 项最关键的事实，字段名自己起（不超过 6 个字）"
                  else "要取的字段：${step.items.joinToString("、")}"
        val raw = try {
            post(store.aiKey, EXTRACT, "$ask\n\n材料：\n$material", maxTok = 400, tConn = 4_000, tRead = 20_000)
        } catch (e: Throwable) { return@withContext stop(Ai.humanError(e)) }

        /**
         * Lines that do not split into a field and a value are dropped, as are values that match
         * NONE_WORDS, such as the 无 the prompt asks for when a field is missing.
         */
        val rows = raw.lineSequence()
            .mapNotNull { parseRow(it) }
            .filter { it.value.isNotBlank() && it.value !in NONE_WORDS }.toList()
        if (rows.isEmpty()) return@withContext stop("材料里没有这几项")
        Looked.Ok(rows, hits).also { lookups[key] = it }
    }

    /** AI 说找不到时给出的几种说法。 */
    private val NONE_WORDS = setOf("无", "没有", "未找到", "不详", "未知", "暂无")

    /** 行首的列表记号 */
    private val BULLETS = charArrayOf('-', '*', '•', '·', '>')

    private fun parseRow(line: String): LookupRow? {
        val s = line.trim().trimStart(*BULLETS).trim()
        if (s.isEmpty()) return null
        // Columns may be separated by either the ASCII or the full-width bar.
        val f = s.split('|', '｜')
        if (f.size < 2) return null
        val field = f[0].trim().trim('*', '「', '」', '"').trim()
        val value = f[1].trim().trim('*', '「', '」', '"').trim()
        if (field.isEmpty() || value.isEmpty()) return null
        // Only the digits of the third column are kept; for example, "[2]" gives 2. A missing
        // column, or one with no digits, gives 0.
        val src = f.getOrNull(2)?.filter { it.isDigit() }?.toIntOrNull() ?: 0
        return LookupRow(field.take(10), value.take(80), src)
    }

    /**
     * 让 AI 判写的这条对不对。没 key 时一律放行。
     */
    suspend fun judgeNote(store: Store, hint: String, said: String): Boolean = withContext(Dispatchers.IO) {
        if (!store.aiReady) return@withContext true
        val reply = runCatching {
            post(store.aiKey,
                system = JUDGE,
                user = "提示：$hint\n他写的：$said",
                maxTok = 40, tConn = 2_500, tRead = 4_000)
        }.getOrDefault(null)
        // Returns false only when the reply, trimmed and uppercased, starts with NO. A failed call
        // yields null and so accepts the note.
        !(reply ?: "").trim().uppercase().startsWith("NO")
    }

    /** @throws IllegalStateException 没 key 或非 2xx；另有网络和解析异常 */
    private fun post(
        apiKey: String, system: String, user: String,
        maxTok: Int, tConn: Int, tRead: Int,
    ): String {
        if (apiKey.isBlank()) error("no key")
        val body = JSONObject().apply {
            put("model", "deepseek-chat")
            put("max_tokens", maxTok)
            put("temperature", 0.7)
            put("stream", false)
            put("messages", JSONArray()
                .put(JSONObject().put("role", "system").put("content", system))
                .put(JSONObject().put("role", "user").put("content", user)))
        }.toString()

        // Connect and read timeouts come from each caller. The key is sent as a Bearer token.
        val conn = (URL(ENDPOINT).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; connectTimeout = tConn; readTimeout = tRead; doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Authorization", "Bearer $apiKey")
        }
        try {
            conn.outputStream.use { it.write(body.toByteArray()) }
            // Any status outside 2xx throws before the body is read.
            if (conn.responseCode !in 200..299) error("http ${conn.responseCode}")
            val reply = conn.inputStream.bufferedReader().use { it.readText() }
            // Returns only the first choice's message content; missing fields throw JSONException.
            return JSONObject(reply).getJSONArray("choices").getJSONObject(0)
                .getJSONObject("message").getString("content")
        } finally {
            // Disconnect runs even when the write, the status check or the parsing throws.
            runCatching { conn.disconnect() }
        }
    }

    private const val EXTRACT = """你从给的材料里摘要取的几项事实，只抄材料里写着的，不许编。
每行一项，格式「字段|值|出处编号」，出处编号是材料里方括号中的数字。
材料里找不到的项，值写「无」。不要编号，不要多写别的。"""

    /**
     * judgeNote checks only for a leading NO, so the hint after the bar is never read.
     */
    private const val JUDGE = "判断他写的这句是不是认真回应了提示：说了具体的事就回 OK；一个字、乱打、套话、答非所问就回 NO|一句提示。只回这一行。"

    /**
     * The reply must be a single JSON object that parse can cut out and ScriptCodec can decode.
     * When a parameter falls outside these ranges, ScriptCheck reports PARAM, which triggers
     * compose's one retry.
     */
    private val SYSTEM = """你把一句需求翻成一个「动作剧本」，只能用下面这些原子组合，不许发明新的。

原子（id：说明，可用参数）：
timer：倒计时。seconds 5~1800
rounds：做几轮循环。rounds 1~50，seconds 每轮 2~60
count：计数到目标。target 1~30，unit 单位（次/杯/个）
note：写一句话。text 提示语，minChars 0~100，judge 是否让 AI 判
read：读一段。src 固定 ai，text 说明读什么
words：背单词。src 固定 ai，count 1~20
quiz：答题。src 可选 ai 或 prev（用上一步读到/查到的内容出题），text 考什么，count 1~10，pass 答对几题算过
pick：从几个选项挑一个。src 固定 ai，text 说明挑什么，count 2~4
checklist：打勾清单。items 一步一条，最多 6 条
lookup：联网查资料。text 是一行搜索词（像人搜东西那样写，别写成句子），items 要哪几项（最多 6 个，留空让它自己挑），count 搜几条 1~8，deep 是否抓正文

输出一个 JSON 对象，不要解释，不要代码块围栏：
{"label":"不超过10个字","group":"分组","icon":"图标名","why":"一句为什么",
 "steps":[{"id":"timer","seconds":60}]}

规则：
- 1~5 步，第一步必须立刻能做，不要让人先准备东西；
- 要真实资料（公司、财报、新闻、行情、某个人物）一律用 lookup，不要用 read 让它现编；
- lookup 后面跟 quiz 时，quiz 的 src 写 prev，考刚查到的东西；
- group 必须从给定分组里选一个；
- icon 从这些里选：GRID PEN NOTE BOOK PAGES ABC DROP WAVE SQUEEZE WALK STRETCH EYE FACE WALL CHAT FOCUS HEART MIC；
- 用不到的参数不要写；
- 别写"打开某个应用""联网查"这类做不到的事。"""
}
