/*
 * Runs web searches and web page text extraction through a JSON-over-HTTP tool API, and reports
 * failures as values instead of throwing. search checks the query, looks in a per-day in-memory
 * cache, posts through call, maps each result through hitOf, and wraps the outcome. Only parsed
 * outcomes are cached, including the "nothing found" Err. fetch reuses call and turns every
 * failure into an empty string. call blocks, so both public functions switch to Dispatchers.IO
 * first.
 */
package app.beldevex.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 在线搜索（DeepSeek 联网工具）：让陪伴模型在需要时自己查网给出有据的回答。
 *
 * 走的同一套 DeepSeek 账号和 key，端点挂在 /v1/tools 下——一个负责搜索、
 * 一个负责把指定网页的正文抽出来。
 *
 * 这里只管查一次、把结果递回去；要不要查、查几次由模型自己定。一天内相同
 * 问法回缓存；网络不通时直接告诉模型"网络不通"，而不是抛异常。
 */
object WebSearch {

    // 路径挂在 AI 服务地址（Ai.url）下
    private const val SEARCH = "/v1/tools/search"
    private const val FETCH = "/v1/tools/fetch"

    /** 一条检索命中：标题 + 链接 + 原文摘要（直接喂给模型，它负责提炼） */
    data class Hit(val title: String, val url: String, val text: String, val date: String, val site: String, val authority: Int)

    /**
     * Err carries a short reason meant to be shown to the user, so callers check the variant
     * rather than catching exceptions.
     */
    sealed interface Outcome {
        data class Ok(val hits: List<Hit>) : Outcome
        data class Err(val why: String) : Outcome
    }

    // key = 日期|问法|条数 → 缓存结果。一天内同一问法不重复查
    private val cache = java.util.concurrent.ConcurrentHashMap<String, Outcome>()

    /** 查什么、取几条，返回扁平结果 */
    suspend fun search(key: String, query: String, count: Int): Outcome = withContext(Dispatchers.IO) {
        if (key.isBlank()) return@withContext Outcome.Err("还没填 API key")
        val q = query.trim()
        if (q.isEmpty()) return@withContext Outcome.Err("没写查什么")
        if (q.length > 128) return@withContext Outcome.Err("查询词太长了")
        // The count is clamped before it enters the cache key, so a request for 0 becomes 1 and
        // requests for 8 and 20 share one entry.
        val n = count.coerceIn(1, 8)
        // Epoch milliseconds divided by one day's length give a UTC day number. Keys change at UTC
        // midnight, but old entries are never removed from the map.
        val day = System.currentTimeMillis() / 86_400_000L  // UTC 天，跨天自然失效
        val cacheKey = "$day|$q|$n"
        // A cache hit returns before any network call. Two concurrent misses for the same key will
        // both query.
        cache[cacheKey]?.let { return@withContext it }

        val body = JSONObject().apply {
            put("query", q); put("count", n); put("need_content", false)
        }.toString()

        // 失败结果不进缓存，网络恢复、换了 key 或限流过去后同一问法还能再查
        val raw = runCatching { call(SEARCH, key, body, connectMs = 4000, readMs = 10000) }.getOrNull()
            ?: return@withContext Outcome.Err("网络不通")

        // Any status other than 200, including other 2xx codes, becomes an uncached Err.
        if (raw.code != 200) return@withContext Outcome.Err(whyOf(raw.code))

        // A body that is not JSON or has no "results" array parses as empty, which falls through
        // to the cached "nothing found" Err.
        val arr = runCatching { org.json.JSONObject(raw.body).optJSONArray("results") }.getOrNull()
            ?: JSONArray()
        val hits = (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            hitOf(o)
        }
        val out = if (hits.isEmpty()) Outcome.Err("没搜到相关资料") else Outcome.Ok(hits)
        cache[cacheKey] = out
        out
    }

    /**
     * 抓一篇指定网页的干净正文。
     * 类比 search：同一套 DeepSeek account+key，端点换成 /v1/tools/fetch。
     * 错了就回空串、不抛，抽不动就当这段没有，调用方不给这块注入就行。
     */
    suspend fun fetch(key: String, url: String): String = withContext(Dispatchers.IO) {
        if (key.isBlank() || url.isBlank()) return@withContext ""
        val body = JSONObject().apply { put("url", url) }.toString()
        // 抽正文要真访问一次网页，read 超时给得比搜索长
        val raw = runCatching { call(FETCH, key, body, connectMs = 4000, readMs = 12000) }.getOrNull()
            ?: return@withContext ""
        if (raw.code != 200) return@withContext ""
        runCatching { org.json.JSONObject(raw.body).optString("content") }.getOrDefault("")
    }

    private fun hitOf(o: JSONObject): Hit? {
        val url = o.optString("url").trim()
        if (url.isEmpty()) return null
        val title = o.optString("title").trim()
        // A summary is preferred over a snippet, and an entry with neither is dropped.
        val text = o.optString("summary").trim().ifBlank { o.optString("snippet").trim() }
        if (text.isEmpty()) return null
        // title 空时拿链接顶上；date / site_name 不是字符串就当空；authority 缺省 -1
        return Hit(
            title = title.ifBlank { url }, url = url, text = text,
            date = o.opt("date") as? String ?: "",
            site = o.opt("site_name") as? String ?: "",
            authority = o.optInt("authority", -1),
        )
    }

    /**
     * For example, 429 asks the user to wait, 503 falls in the 5xx branch, and 404 gets the
     * generic message with its code.
     */
    private fun whyOf(code: Int): String = when (code) {
        401 -> "API key 不对"; 402 -> "账户余额不足"; 403 -> "被安全策略拒了"; 429 -> "查得太频繁，等一下"
        in 500..599 -> "搜索服务暂时不可用"; else -> "搜索没成功（$code）"
    }

    private data class Raw(val code: Int, val body: String)

    /**
     * Connection and timeout exceptions propagate to the runCatching wrappers in search and fetch.
     */
    private fun call(endpoint: String, key: String, bodyJson: String, connectMs: Int, readMs: Int): Raw {
        val conn = (URL(Ai.url(endpoint)).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; connectTimeout = connectMs; readTimeout = readMs; doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Authorization", "Bearer $key")
        }
        try {
            conn.outputStream.use { it.write(bodyJson.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            // The error stream can be null, in which case the body becomes an empty string.
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            return Raw(code, text)
        } finally { runCatching { conn.disconnect() } }
    }
}
