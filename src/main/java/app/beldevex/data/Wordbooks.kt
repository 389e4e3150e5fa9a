/*
 * Supplies practice word lists: a fixed set of bundled books, a catalog of downloadable books read
 * from an assets TSV, and each book's entries as English/meaning pairs parsed from tab-separated
 * lines. Bundled books are read from assets and downloaded ones from filesDir/words/<id>.txt.
 * Parsed lists are memoized per id in a shared map locked on itself. download rewrites the file,
 * then calls forget so the next load rereads it.
 */
package app.beldevex.data

import android.content.Context
import app.beldevex.alt.Word
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

object Wordbooks {

    /** 词表下载的默认地址；设置 [Store.wordBase] 可以换 */
    const val RAW_BASE =
        "https://raw.githubusercontent.com/RealKai42/qwerty-learner/master/public/dicts/"

    /**
     * Bundled books; find and builtinIds search only this list, not the catalog.
     */
    val builtin = listOf(
        Wordbook("zhongkao", "中考核心词", 2135, "初中", "zhongkao.txt"),
        Wordbook("gaokao", "高考3500", 3875, "高中", "gaokao.txt"),
        Wordbook("roger", "学习工作常用英语", 4173, "成人", "roger.txt"),
        Wordbook("cet4", "CET-4", 2607, "大学", "cet4.txt"),
        Wordbook("chaopin2", "超频单词 level 2", 1040, "高频", "chaopin2.txt"),
    )

    const val DEFAULT_ID = "zhongkao"

    val builtinIds = builtin.map { it.id }.toSet()

    private val cache = HashMap<String, List<Word>>()
    private var catalogCache: List<Wordbook>? = null

    /** 清掉一本的内存缓存，下次打开现读新内容。 */
    fun forget(id: String) {
        synchronized(cache) { cache.remove(id) }
    }

    fun find(id: String): Wordbook? = builtin.firstOrNull { it.id == id }

    fun catalog(ctx: Context): List<Wordbook> {
        // The first result is kept for later calls, even an empty list from a missing asset.
        catalogCache?.let { return it }
        val text = runCatching {
            ctx.assets.open("dicts/catalog.tsv").bufferedReader().use { it.readText() }
        }.getOrDefault("")
        val list = text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }
            .mapNotNull { line ->
                val c = line.split('\t')
                // Rows with fewer than five columns are dropped, extra columns are ignored and a
                // non-numeric count becomes 0.
                if (c.size < 5) null
                else Wordbook(c[0], c[1], c[2].toIntOrNull() ?: 0, c[3], file = c[4], builtin = false)
            }.toList()
        catalogCache = list
        return list
    }

    /** 任意本的词表文件：内建读 raw（assets),下载/导入读 filesDir。 */
    fun load(ctx: Context, book: Wordbook): List<Word> {
        // A cache hit skips disk entirely; read failures give an empty list instead of throwing.
        synchronized(cache) { cache[book.id] }?.let { return it }
        val text = runCatching {
            when {
                book.builtin -> ctx.assets.open("dicts/${book.asset}").bufferedReader().use { it.readText() }
                else -> {
                    val f = File(wordsDir(ctx), "${book.id}.txt")
                    if (!f.exists()) "" else f.bufferedReader().use { it.readText() }
                }
            }
        }.getOrDefault("")
        val list = parseLines(text)
        // Empty results are not cached, so a missing or empty file is read again on every call.
        if (list.isNotEmpty()) synchronized(cache) { cache[book.id] = list }
        return list
    }

    private fun wordsDir(ctx: Context): File = File(ctx.filesDir, "words").apply { mkdirs() }

    private fun parseLines(text: String): List<Word> = text.lineSequence().mapNotNull { line ->
        line.trim().takeIf { it.isNotEmpty() }?.let {
            val tab = it.indexOf('\t')
            // A tab at index 0 leaves no English part, so lines that start with a tab or have none
            // are skipped; "apple\t苹果" gives en "apple" and cn "苹果".
            if (tab <= 0) null else Word(it.substring(0, tab).trim(), it.substring(tab + 1).trim())
                .takeIf { w -> w.en.isNotEmpty() && w.cn.isNotEmpty() }
        }
    }.toList()

    /**
     * 下载并安装一个公开词库（qwerty-learner 词表）。联网读,读着读着可能抛——调用
     * 方要当场接住。写到 filesDir/words/<id>.txt，同 id 覆盖（等于更新）。
     */
    suspend fun download(ctx: Context, book: Wordbook): Int = withContext(Dispatchers.IO) {
        val body = (URL(Store(ctx).wordBase.trimEnd('/') + "/" + book.file).openConnection() as HttpURLConnection).run {
            connectTimeout = 15000
            readTimeout = 30000
            instanceFollowRedirects = true
            try {
                // A non-2xx code throws with the code in the message; disconnect runs in either
                // case.
                check(responseCode in 200..299) { "HTTP $responseCode" }
                inputStream.bufferedReader().use { it.readText() }
            } finally {
                disconnect()
            }
        }
        val words = parseJson(body)
        // Throwing before the write leaves any existing file for this id untouched.
        check(words.isNotEmpty()) { "这本读出来是空的" }
        File(wordsDir(ctx), "${book.id}.txt").bufferedWriter().use { out ->
            for (w in words) out.write("${w.en}\t${w.cn}\n")
        }
        forget(book.id)
        words.size
    }

    /**
     * qwerty-learner JSON: [{name, trans:[...]}]。去重(大小写不敏感),
     * trans 拼成一行释义。
     */
    private fun parseJson(body: String): List<Word> {
        val arr = JSONArray(body)
        val out = ArrayList<Word>(arr.length())
        val seen = HashSet<String>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val en = o.optString("name").trim()
            // Dedup uses the lowercased name, and the first entry claims it even when its meaning
            // is empty, so later spellings of that name are dropped too.
            if (en.isEmpty() || en.length > 40 || !seen.add(en.lowercase(Locale.ROOT))) continue
            val cn = meaningOf(o)
            if (cn.isNotEmpty()) out.add(Word(en, cn))
        }
        return out
    }

    private fun meaningOf(o: JSONObject): String {
        val parts = when (val t = o.opt("trans")) {
            is JSONArray -> (0 until t.length()).map { t.optString(it) }
            is String -> listOf(t)
            else -> emptyList()
        }
        // Tags are stripped and whitespace runs collapsed before empty parts are dropped.
        val cn = parts
            .map { it.replace(Regex("<[^>]+>"), "").replace(Regex("\\s+"), " ").trim() }
            .filter { it.isNotEmpty() }
            .joinToString("；")
        if (cn.length <= 60) return cn
        // 太长按分号收,收不到就硬掐。
        val cut = cn.substring(0, 60)
        val semi = cut.lastIndexOf('；')
        // An 80-char meaning whose last separator in the first 60 chars is at index 25 becomes
        // those 25 chars; at index 10 or earlier, the 60 chars plus "…" are kept.
        return if (semi > 10) cut.substring(0, semi) else "$cut…"
    }
}

internal const val WORD_BATCH = 10
