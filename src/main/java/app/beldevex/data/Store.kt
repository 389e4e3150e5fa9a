/*
 * Persists the app's settings and records in one private SharedPreferences file, mostly as JSON
 * strings or separator-joined lists under fixed keys. Nearly every call rereads and rewrites the
 * whole stored value. Passes start in issuePass, sit in an active map keyed by package while
 * addStay grows their stay time, and on closePass move into a capped history array that the daily,
 * weekly and per-app queries scan. Chat messages and the abandon, bypass, reject and
 * alternative-action logs are appended to arrays, and per-chat settings share one JSON table per
 * setting through chatPref and putChatPref. Word cards combine word-book metadata held here with a
 * separate WordProgress instance, and the guard fields near the top live only in memory.
 */
package app.beldevex.data

import android.content.Context
import android.content.SharedPreferences
import app.beldevex.alt.Word
import app.beldevex.poem.normAction
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Single persistence layer over SharedPreferences.
 * Active pass state lives in prefs as a JSON map {pkg: record}.
 */
class Store(context: Context) {

    /**
     * Holds every persisted value in this class. Writes go through apply(), which updates the
     * in-memory copy at once and saves to disk in the background, so a read right after a write
     * already sees the new value.
     */
    private val sp = context.getSharedPreferences("beldevex", Context.MODE_PRIVATE)
    /**
     * The application context serves WordProgress, word-book loading, deletion of word files under
     * filesDir and VoiceStore.deleteAll in clearRecords.
     */
    private val appCtx = context.applicationContext
    /**
     * Keeps review state per word book. wordBatch, finishWords, wordStats and clearWordProgress
     * delegate to it, always passing the current book's id.
     */
    private val prog = WordProgress(appCtx)

    // ── 守卫状态（只在内存里） ──
    @Volatile var gateAlive = false
    @Volatile var gateSeq = 0L
    @Volatile var gateShownAt = 0L
    @Volatile var preemptAt = 0L
    @Volatile var preemptCount = 0
    @Volatile var gatePkg = ""

    // Observation whitelist (foreign apps AND domestic “in-app” subtypes)
    fun watched(): MutableSet<String> = (sp.getStringSet(K_WATCHED, emptySet()) ?: emptySet()).toMutableSet()
    /**
     * Reads and copies the whole stored set on every call, so it is not meant for tight loops.
     */
    fun isWatched(pkg: String) = pkg in watched()
    /**
     * watched() returns a fresh mutable copy, so adding to or removing from it never changes the
     * set that SharedPreferences handed out; the edited copy is then written back as a whole.
     */
    fun toggleWatched(pkg: String, on: Boolean) = watched().apply { if (on) add(pkg) else remove(pkg) }.let {
        sp.edit().putStringSet(K_WATCHED, it).apply()
    }
    /**
     * Stores a copy, so later changes to the caller's set do not reach the stored value.
     */
    fun setWatched(pkgs: Set<String>) = sp.edit().putStringSet(K_WATCHED, pkgs.toMutableSet()).apply()

    /**
     * 勾选列表里出现宿主本身时，把它换成该宿主的默认子类型。
     */
    fun normalizeWatched() {
        // Example: if the stored set is {host, other} and host is in InAppTargets.hosts, the
        // result is {other} plus that host's default subtypes.
        val w = watched()
        val dup = InAppTargets.hosts.filter { it in w }
        // Returns without writing when no host is present, so a normal start does not cost a
        // pointless prefs write.
        if (dup.isEmpty()) return
        for (h in dup) {
            w.remove(h)
            w.addAll(InAppTargets.defaultsOf(h))
        }
        setWatched(w)
    }

    /**
     * 把 say 存档里旧的助理聊天 key 改成新 key。
     */
    fun renameAssistantSays() {
        // Rewrites in place the chatKey of every saved message that still uses OLD_ASSISTANT_KEY,
        // so the messages show up under NEW_ASSISTANT_KEY in says(chatKey).
        val arr = JSONArray(sp.getString(K_SAY, "[]") ?: "[]")
        var touched = false
        for (i in 0 until arr.length()) {
            // Entries that are not JSON objects are skipped but kept, because the same array is
            // written back.
            val o = arr.optJSONObject(i) ?: continue
            if (o.optString("key") == OLD_ASSISTANT_KEY) {
                o.put("key", NEW_ASSISTANT_KEY)
                touched = true
            }
        }
        // Writes only when at least one key changed, so running this on every start costs nothing
        // once the old key is gone.
        if (touched) sp.edit().putString(K_SAY, arr.toString()).apply()
    }

    // guard switches
    var suppressUntil: Long
        get() = sp.getLong(K_SUPPRESS_UNTIL, 0L)
        set(v) = sp.edit().putLong(K_SUPPRESS_UNTIL, v).apply()
    var paused: Boolean
        get() = sp.getBoolean(K_PAUSED, false)
        set(v) = sp.edit().putBoolean(K_PAUSED, v).apply()
    /** 最近一次出诗的标题 */
    var lastPoemTitle: String
        get() = sp.getString(K_LAST_POEM, "").orEmpty()
        set(v) = sp.edit().putString(K_LAST_POEM, v).apply()
    /** 日志 Tab 的过滤文字 */
    var logFilter: String
        get() = sp.getString(K_LOG_FILTER, "").orEmpty()
        set(v) = sp.edit().putString(K_LOG_FILTER, v).apply()
    var nightLock: Boolean
        get() = sp.getBoolean(K_NIGHT_LOCK, false)
        set(v) = sp.edit().putBoolean(K_NIGHT_LOCK, v).apply()

    /** 守卫延迟（毫秒），默认 6 秒 */
    var guardDelayMs: Long
        get() = sp.getLong(K_GUARD_DELAY, 6_000L)
        set(v) = sp.edit().putLong(K_GUARD_DELAY, v).apply()

    /** 时长预警开关，默认开 */
    var usageWarnOn: Boolean
        get() = sp.getBoolean(K_USAGE_WARN, true)
        set(v) = sp.edit().putBoolean(K_USAGE_WARN, v).apply()
    /** 累计满多少分钟就预警；默认 30，存时限定在 5..180 */
    var usageWarnMin: Int
        get() = sp.getInt(K_USAGE_WARN_MIN, 30)
        set(v) = sp.edit().putInt(K_USAGE_WARN_MIN, v.coerceIn(5, 180)).apply()
    /** 已预警记录（按包）；没有或读不出时为 0 */
    fun warnAt(pkg: String): Long = runCatching {
        // Parses the whole warned map on each call. A missing package, a missing key or unreadable
        // JSON all give 0.
        JSONObject(sp.getString(K_USAGE_WARNED, "{}") ?: "{}").optLong(pkg, 0L)
    }.getOrDefault(0L)
    fun markWarned(pkg: String, at: Long) {
        // An unreadable stored map is replaced by an empty object, so the write still succeeds but
        // drops the old entries.
        val o = runCatching { JSONObject(sp.getString(K_USAGE_WARNED, "{}") ?: "{}") }.getOrElse { JSONObject() }
        o.put(pkg, at)
        sp.edit().putString(K_USAGE_WARNED, o.toString()).apply()
    }
    /**
     * Removing the key makes warnAt return 0 for every package.
     */
    fun clearWarned() = sp.edit().remove(K_USAGE_WARNED).apply()

    /** 预警静音的 APP */
    fun quietApps(): MutableSet<String> = (sp.getStringSet(K_USAGE_QUIET, emptySet()) ?: emptySet()).toMutableSet()
    /**
     * Stores a copy, like setWatched, and isQuiet reads the set back in full on each call.
     */
    fun setQuietApps(pkgs: Set<String>) = sp.edit().putStringSet(K_USAGE_QUIET, pkgs.toMutableSet()).apply()
    fun isQuiet(pkg: String) = pkg in quietApps()

    /** 用户自建的助理动作 */
    fun customActions(): List<CustomAction> {
        // Entries that are not objects or have a blank label are dropped, and a missing group
        // becomes "其他". If the JSON cannot be parsed, the result is an empty list.
        val raw = sp.getString(K_CUSTOM_ACTIONS, "[]") ?: "[]"
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val label = o.optString("label").trim()
                if (label.isEmpty()) return@mapNotNull null
                CustomAction(label, o.optString("group", "其他"), o.optString("intro"), o.optString("icon"))
            }
        }.getOrDefault(emptyList())
    }
    /**
     * Rewrites the full list in the order given, so callers must pass every action they want to
     * keep.
     */
    private fun saveCustomActions(list: List<CustomAction>) {
        val arr = JSONArray()
        list.forEach { a ->
            arr.put(JSONObject().apply {
                put("label", a.label)
                put("group", a.group)
                put("intro", a.intro)
                put("icon", a.icon)
            })
        }
        sp.edit().putString(K_CUSTOM_ACTIONS, arr.toString()).apply()
    }
    /** 同标签不让进：脚本按标签存，两个同名脚本分不清 */
    fun addCustomAction(a: CustomAction): Boolean {
        // Example: " Read " is stored as "Read". A later add of "Read" or " Read" returns false
        // because the trimmed label already exists.
        val label = a.label.trim()
        if (label.isEmpty()) return false
        val cur = customActions()
        if (cur.any { it.label == label }) return false
        // The stored copy carries the trimmed label, so customActions and the duplicate check
        // compare like with like.
        saveCustomActions(cur + a.copy(label = label))
        return true
    }
    fun removeCustomAction(label: String) {
        saveCustomActions(customActions().filter { it.label != label })
        // Also drops the script stored under the same label, because scripts are keyed by action
        // label and would otherwise be left behind.
        removeScript(label)
    }

    // ── 本机脚本：按动作标签存 ──
    fun scripts(): List<Script> = ScriptCodec.decode(sp.getString(K_SCRIPTS, "[]") ?: "[]")
    /**
     * Labels are unique after saveScript, so the first match is the only one.
     */
    fun scriptOf(label: String): Script? = scripts().firstOrNull { it.label == label }
    fun saveScript(s: Script) {
        // Removes any script with the same label before appending, so each label holds at most one
        // script and a resaved script moves to the end of the list.
        sp.edit().putString(K_SCRIPTS, ScriptCodec.encode(scripts().filterNot { it.label == s.label } + s)).apply()
    }
    fun removeScript(label: String) {
        sp.edit().putString(K_SCRIPTS, ScriptCodec.encode(scripts().filterNot { it.label == label })).apply()
    }
    /**
     * A one-way flag: markStartersSeeded sets it to true and nothing here clears it.
     */
    fun startersSeeded() = sp.getBoolean(K_STARTERS, false)
    fun markStartersSeeded() = sp.edit().putBoolean(K_STARTERS, true).apply()

    /** 脚本缺口账本：没有脚本可用的指令按原文（前 80 字）记次数 */
    fun addGap(text: String) {
        // Example: two instructions that differ only after their first 80 characters, or only in
        // leading or trailing spaces, share one counter. Blank text is not recorded.
        val k = text.trim().take(80)
        if (k.isEmpty()) return
        val o = runCatching { JSONObject(sp.getString(K_GAPS, "{}") ?: "{}") }.getOrElse { JSONObject() }
        o.put(k, o.optInt(k, 0) + 1)
        sp.edit().putString(K_GAPS, o.toString()).apply()
    }
    fun gaps(): List<Pair<String, Int>> = runCatching {
        val o = JSONObject(sp.getString(K_GAPS, "{}") ?: "{}")
        // Sorted by count, highest first. Unreadable JSON gives an empty list.
        o.keys().asSequence().map { it to o.optInt(it, 0) }.sortedByDescending { it.second }.toList()
    }.getOrElse { emptyList() }
    fun clearGaps() = sp.edit().remove(K_GAPS).apply()

    /** 脚本被呈上过几次 */
    fun scriptShown(label: String): Int = runCatching {
        JSONObject(sp.getString(K_SCRIPT_SHOWN, "{}") ?: "{}").optInt(label, 0)
    }.getOrDefault(0)
    fun markScriptShown(label: String) {
        val o = runCatching { JSONObject(sp.getString(K_SCRIPT_SHOWN, "{}") ?: "{}") }.getOrElse { JSONObject() }
        // The counter only grows. demoted compares it with completions in the alternative-action
        // log.
        o.put(label, o.optInt(label, 0) + 1)
        sp.edit().putString(K_SCRIPT_SHOWN, o.toString()).apply()
    }

    /**
     * 脚本降级：呈上够 10 次，且该动作的完成记录不到呈上次数的 1/5。
     */
    fun demoted(label: String): Boolean {
        // Example: shown 12 times with 2 completions gives 2*5=10<12, so the script is demoted.
        // With 3 completions, 15 is not less than 12, so it is not. Multiplying avoids integer
        // division.
        val shown = scriptShown(label)
        if (shown < 10) return false
        // Matches log actions exactly against the label, without normAction, so a log saved under
        // a different spelling does not count.
        return altLogs().count { it.action == label } * 5 < shown
    }

    /**
     * Maps an original group key to its display name, stored as SEP-joined key=value pairs.
     */
    fun groupNames(): Map<String, String> = readFlatMap(K_GROUP_NAMES)
    fun setGroupName(origin: String, name: String) {
        val m = groupNames().toMutableMap()
        val t = name.trim()
        // A blank name or one equal to the original key removes the override, so the map only
        // holds real renames and lookups fall back to the key.
        if (t.isEmpty() || t == origin) m.remove(origin) else m[origin] = t
        writeFlatMap(K_GROUP_NAMES, m)
    }
    /** 助理标签页的小组顺序：按原组键存 */
    fun groupOrder(): List<String> = (sp.getString(K_GROUP_ORDER, "") ?: "").split(SEP).filter { it.isNotBlank() }
    /**
     * Joined with SEP and split the same way in groupOrder, which drops blanks. Group keys must
     * not contain SEP or they read back as several entries.
     */
    fun setGroupOrder(order: List<String>) = sp.edit().putString(K_GROUP_ORDER, order.joinToString(SEP)).apply()

    /** 隐藏的小组：按原组键存 */
    fun hiddenGroups(): Set<String> = (sp.getString(K_GROUP_HIDDEN, "") ?: "").split(SEP)
        .filter { it.isNotBlank() }
        .toSet()
    /**
     * Stores the set as a SEP-joined string, rebuilt from hiddenGroups each time.
     */
    fun setGroupHidden(origin: String, hidden: Boolean) =
        hiddenGroups().toMutableSet().apply { if (hidden) add(origin) else remove(origin) }.let {
            sp.edit().putString(K_GROUP_HIDDEN, it.joinToString(SEP)).apply()
        }

    /** 助理动作的隐藏开关：不删动作，只是不列给 AI 也不画按钮 */
    fun hiddenActions(): Set<String> = (sp.getString(K_ACTION_HIDDEN, "") ?: "").split(SEP)
        .filter { it.isNotBlank() }
        .map { normAction(it) }
        .toSet()
    /**
     * 读出时按 normAction 归一，目录名和归一名才对得上。
     */
    fun setActionHidden(label: String, hidden: Boolean) =
        hiddenActions().toMutableSet().apply { normAction(label).let { if (hidden) add(it) else remove(it) } }.let {
            // The label is normalized before it is stored, and hiddenActions normalizes again on
            // read, so entries saved under a raw label still match catalog names.
            sp.edit().putString(K_ACTION_HIDDEN, it.joinToString(SEP)).apply()
        }

    /**
     * Parses SEP-separated key=value pairs. Example: "a=b" SEP "c=d=e" gives {a:"b", c:"d=e"},
     * because the split is at the first '='.
     */
    private fun readFlatMap(key: String): Map<String, String> {
        val raw = sp.getString(key, "").orEmpty()
        if (raw.isBlank()) return emptyMap()
        return raw.split(SEP).mapNotNull {
            // Pieces without '=' or starting with '=' (i<=0) are dropped. If a key repeats, toMap
            // keeps the last value.
            val i = it.indexOf('='); if (i <= 0) null else it.substring(0, i) to it.substring(i + 1)
        }.toMap()
    }
    private fun writeFlatMap(key: String, m: Map<String, String>) {
        // Keys must not contain '=' or SEP, and values must not contain SEP, or readFlatMap will
        // split them differently.
        sp.edit().putString(key, m.entries.joinToString(SEP) { "${it.key}=${it.value}" }).apply()
    }

    /** 浅/深色模式，默认 light */
    var themeMode: String
        get() = sp.getString(K_THEME, "light") ?: "light"
        set(v) = sp.edit().putString(K_THEME, v).apply()

    // ── AI：有 key 才算 ready ──
    var aiKey: String
        get() = sp.getString(K_AI_KEY, "") ?: ""
        set(v) = sp.edit().putString(K_AI_KEY, v.trim()).apply()
    /** 全局默认模型，默认 deepseek-chat；各聊天可另设（见 chatModel） */
    var aiModel: String
        get() = sp.getString(K_AI_MODEL, "deepseek-chat") ?: "deepseek-chat"
        set(v) = sp.edit().putString(K_AI_MODEL, v).apply()
    /**
     * Depends only on a non-blank key. The setter trims, so a key of spaces is stored as empty and
     * stays not ready.
     */
    val aiReady: Boolean get() = aiKey.isNotBlank()
    /** AI 服务地址（OpenAI 格式），默认 Ai.BASE；跑测试时指向 stubs/ 里的替身 */
    var aiBase: String
        get() = sp.getString(K_AI_BASE, "")?.ifBlank { null } ?: Ai.BASE
        set(v) = sp.edit().putString(K_AI_BASE, v.trim()).apply()
    /** 词表下载地址，默认 Wordbooks.RAW_BASE；跑测试时指向 stubs/ 里的替身 */
    var wordBase: String
        get() = sp.getString(K_WORD_BASE, "")?.ifBlank { null } ?: Wordbooks.RAW_BASE
        set(v) = sp.edit().putString(K_WORD_BASE, v.trim()).apply()
    /** 聊天没单独设置时的 AI 默认开关（见 chatAi） */
    var aiAuto: Boolean
        get() = sp.getBoolean(K_AI_AUTO, false)
        set(v) = sp.edit().putBoolean(K_AI_AUTO, v).apply()

    /**
     * Defaults to true when never set.
     */
    var aiReasonOn: Boolean
        get() = sp.getBoolean(K_AI_REASON, true)
        set(v) = sp.edit().putBoolean(K_AI_REASON, v).apply()
    /** 推理分类规则：读出时经 ReasonJudge.rulesOf 处理 */
    var reasonPrompt: String
        get() = ReasonJudge.rulesOf(sp.getString(K_REASON_PROMPT, "") ?: "")
        set(v) = sp.edit().putString(K_REASON_PROMPT, v.trim()).apply()

    /**
     * 助理提示词与参数（简洁程度、开场白）。
     */
    var assistantPrompt: String
        get() = sp.getString(K_ASSIST_PROMPT, "") ?: ""
        set(v) = sp.edit().putString(K_ASSIST_PROMPT, v.trim()).apply()
    /**
     * Defaults to "normal". The setter stores the value as given, without trimming.
     */
    var assistantVerbosity: String
        get() = sp.getString(K_ASSIST_VERBOSITY, "normal") ?: "normal"
        set(v) = sp.edit().putString(K_ASSIST_VERBOSITY, v).apply()
    var assistantStarters: String
        get() = sp.getString(K_ASSIST_STARTERS, "") ?: ""
        set(v) = sp.edit().putString(K_ASSIST_STARTERS, v.trim()).apply()
    var assistantBriefOn: Boolean
        get() = sp.getBoolean(K_ASSIST_BRIEF, true)
        set(v) = sp.edit().putBoolean(K_ASSIST_BRIEF, v).apply()
    var aiPickAltOn: Boolean
        get() = sp.getBoolean(K_AI_PICK, true)
        set(v) = sp.edit().putBoolean(K_AI_PICK, v).apply()
    var aiLogTools: Boolean
        get() = sp.getBoolean(K_AI_LOG, true)
        set(v) = sp.edit().putBoolean(K_AI_LOG, v).apply()

    /** 个人资料：昵称、简介、头像 */
    var nickname: String
        get() = sp.getString(K_NICK, "") ?: ""
        set(v) = sp.edit().putString(K_NICK, v.trim()).apply()
    var bio: String
        get() = sp.getString(K_BIO, "") ?: ""
        set(v) = sp.edit().putString(K_BIO, v.trim()).apply()
    /** 头像文件路径；空 = 未设置 */
    var avatarPath: String
        get() = sp.getString(K_AVATAR, "") ?: ""
        set(v) = sp.edit().putString(K_AVATAR, v).apply()

    /** 这个聊天开没开 AI：没单独设置时跟随 aiAuto */
    fun chatAi(key: String): Boolean = chatPref(K_CHAT_AI, key).let { if (it == "") aiAuto else it != "0" }
    /**
     * Stored as "1" or "0". chatAi treats an empty value as unset and follows aiAuto, and treats
     * any value other than "0" as on.
     */
    fun setChatAi(key: String, on: Boolean) = putChatPref(K_CHAT_AI, key, if (on) "1" else "0")
    /**
     * Fallback order: an explicit trait, then Roles.traitOf of the chat's stored role, then
     * Traits.defaultFor(isApp). It uses the stored role only, not the default role chatRole would
     * supply.
     */
    fun chatTrait(key: String, isApp: Boolean): String = chatPref(K_CHAT_TRAIT, key).ifEmpty {
        chatPref(K_CHAT_ROLE, key).ifEmpty { null }?.let(Roles::traitOf) ?: Traits.defaultFor(isApp)
    }
    fun setChatTrait(key: String, id: String) = putChatPref(K_CHAT_TRAIT, key, id)
    /** 聊天的人格 id（空 = 没设） */
    fun chatPersona(key: String): String = chatPref(K_CHAT_PERSONA, key)
    /**
     * Passing an empty id removes the entry, because putChatPref deletes keys whose value is
     * empty.
     */
    fun setChatPersona(key: String, id: String) = putChatPref(K_CHAT_PERSONA, key, id)

    /** 聊天的模型；没设就用全局 aiModel */
    fun chatModel(key: String): String = chatPref(K_CHAT_MODEL, key).ifEmpty { aiModel }
    fun setChatModel(key: String, id: String) = putChatPref(K_CHAT_MODEL, key, id)
    /**
     * With no stored role, the default depends on whether this is the assistant chat and whether
     * it belongs to an app.
     */
    fun chatRole(key: String, assistant: Boolean, isApp: Boolean): String =
        chatPref(K_CHAT_ROLE, key).ifEmpty { Roles.defaultFor(assistant, isApp) }
    fun setChatRole(key: String, id: String) = putChatPref(K_CHAT_ROLE, key, id)
    /**
     * Facts are stored joined by newlines, so a fact that contains a newline reads back as two
     * facts, and blank lines are dropped.
     */
    fun chatMemo(key: String): List<String> = chatPref(K_CHAT_MEMO, key).split('\n').map { it.trim() }.filter { it.isNotEmpty() }
    /**
     * Keeps only the last Memo.MAX facts, so the oldest ones fall off when the list is longer.
     */
    fun setChatMemo(key: String, facts: List<String>) = putChatPref(K_CHAT_MEMO, key, facts.takeLast(Memo.MAX).joinToString("\n"))
    /**
     * A missing or non-numeric value reads as 0.
     */
    fun chatMemoAt(key: String): Int = chatPref(K_CHAT_MEMO_AT, key).toIntOrNull() ?: 0
    fun setChatMemoAt(key: String, n: Int) = putChatPref(K_CHAT_MEMO_AT, key, n.toString())

    /**
     * 工具开关（按聊天）：没设时用 def。
     */
    fun chatTool(key: String, tool: String, def: Boolean = false): Boolean =
        chatPref(K_CHAT_TOOL, "$key$SEP$tool").let { if (it == "") def else it != "0" }
    /**
     * Uses a composite key chatKey+SEP+tool in one table. Example: chat "x" and tool "web" share
     * the key "x" SEP "web", so each chat's tools are switched separately.
     */
    fun setChatTool(key: String, tool: String, on: Boolean) =
        putChatPref(K_CHAT_TOOL, "$key$SEP$tool", if (on) "1" else "0")

    // 主动消息开关
    var proactiveOn: Boolean
        get() = sp.getBoolean(K_PROACTIVE, true)
        set(v) = sp.edit().putBoolean(K_PROACTIVE, v).apply()
    /**
     * Defaults to 0 when never set. The value is whatever the caller last passed to
     * setProactiveDay.
     */
    fun proactiveDay(): Long = sp.getLong(K_PROACTIVE_DAY, 0L)
    fun setProactiveDay(v: Long) = sp.edit().putLong(K_PROACTIVE_DAY, v).apply()


    /** 动作对应的 APP：按归一后的动作标签存 */
    fun actionApp(label: String): String = chatPref(K_ACT_APP, normAction(label))
    /**
     * Keyed by the normalized label in its own chatPref table, so spelling variants map to one
     * app. An empty pkg clears the mapping.
     */
    fun setActionApp(label: String, pkg: String) = putChatPref(K_ACT_APP, normAction(label), pkg)

    // ── 单词 ──
    private val K_WORD_BOOK = "word_book"    // 当前词书 id
    /**
     * These keys are instance fields rather than companion constants but name prefs entries in the
     * same way.
     */
    private val K_WORD_BOOKS = "word_books"  // 已下载的词书清单（JSON）
    private val K_WORD_POS = "word_pos"      // {词书id: 轮询位置}
    private val K_WORD_SIZE = "word_size"    // 每张卡片的词数

    /**
     * A blank or missing id falls back to Wordbooks.DEFAULT_ID.
     */
    fun wordBookId(): String = sp.getString(K_WORD_BOOK, "").orEmpty().ifBlank { Wordbooks.DEFAULT_ID }
    fun setWordBook(id: String) = sp.edit().putString(K_WORD_BOOK, id).apply()

    /**
     * Reads only books added through addDownloaded. Entries without an id are skipped, and every
     * result is marked builtin=false.
     */
    fun downloadedBooks(): List<Wordbook> {
        val raw = sp.getString(K_WORD_BOOKS, "").orEmpty()
        if (raw.isBlank()) return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val id = o.optString("id").trim().ifEmpty { return@mapNotNull null }
                Wordbook(id, o.optString("name"), o.optInt("count"), o.optString("category"),
                    file = o.optString("file"), builtin = false)
            }
        }.getOrDefault(emptyList())
    }
    /** 内置 + 已下载 */
    fun wordbooks(): List<Wordbook> = Wordbooks.builtin + downloadedBooks()
    /**
     * If the stored id no longer matches any book, for example after its download was removed,
     * this falls back to the built-in default. Wordbooks.builtin must contain DEFAULT_ID or
     * first{} throws.
     */
    fun wordBook(): Wordbook {
        val id = wordBookId()
        return wordbooks().firstOrNull { it.id == id } ?: Wordbooks.builtin.first { it.id == Wordbooks.DEFAULT_ID }
    }
    /**
     * An unknown id gives an empty list instead of loading anything.
     */
    fun bookWords(id: String = wordBookId()): List<Word> {
        val b = wordbooks().firstOrNull { it.id == id } ?: return emptyList()
        return Wordbooks.load(appCtx, b)
    }
    /**
     * Missing ids or unreadable JSON give position 0.
     */
    fun wordPos(id: String = wordBookId()): Int = runCatching {
        JSONObject(sp.getString(K_WORD_POS, "{}") ?: "{}").optInt(id)
    }.getOrDefault(0)
    fun setWordPos(id: String, pos: Int) {
        val o = runCatching { JSONObject(sp.getString(K_WORD_POS, "{}") ?: "{}") }.getOrElse { JSONObject() }
        // Negative positions are stored as 0. wordBatch also resets positions past the end of the
        // book.
        o.put(id, pos.coerceAtLeast(0))
        sp.edit().putString(K_WORD_POS, o.toString()).apply()
    }
    /**
     * Clamped on both read and write, so an out-of-range stored value such as 80 reads as 50.
     */
    fun wordSize(): Int = sp.getInt(K_WORD_SIZE, 10).coerceIn(3, 50)
    fun setWordSize(n: Int) = sp.edit().putInt(K_WORD_SIZE, n.coerceIn(3, 50)).apply()
    /**
     * Stats always cover the current book at the current time.
     */
    fun wordStats(): WordStats {
        val b = wordBook()
        return prog.stats(b.id, System.currentTimeMillis())
    }
    /**
     * Clears progress only for the current book.
     */
    fun clearWordProgress() = prog.clear(wordBook().id)

    /**
     * 取一张卡片：到期的优先（老词要复习），到期不够用新词补。
     */
    fun wordBatch(size: Int = wordSize()): WordBatch {
        // Builds a batch in two passes. Due words come first, in the order prog.dueKeys gives
        // them, then never-seen words are taken round-robin from the saved position.
        val b = wordBook()
        val words = bookWords(b.id)
        if (words.isEmpty()) return WordBatch(b, emptyList())
        val now = System.currentTimeMillis()
        val states = prog.of(b.id)
        val items = ArrayList<WordItem>(size)
        // Words are matched by lowercase English text. Due keys with no word in the book are
        // skipped, and two words with the same lowercase text collapse into one entry.
        val byKey = words.associateBy { it.en.lowercase() }
        for (key in prog.dueKeys(b.id, now)) {
            if (items.size >= size) break
            val w = byKey[key] ?: continue
            items.add(WordItem(w, review = true, step = states[key]?.step ?: 0))
        }
        // Recorded before new words are added, so the batch knows how many of its items are
        // reviews.
        val dueCount = items.size
        val n = words.size
        // A saved position at or beyond the book size, for example after a switch to a smaller
        // book, restarts at 0.
        val start = wordPos(b.id).let { if (it >= n) 0 else it }
        var scanned = 0
        var p = start
        // Example: n=5, start=3, size=4, one due item. The scan visits indices 3, 4, 0, 1… and
        // adds only words with no progress state until four items are collected. scanned<n limits
        // it to one lap, so a fully studied book yields a short batch.
        while (items.size < size && scanned < n) {
            val w = words[p]
            p = if (p + 1 >= n) 0 else p + 1
            scanned++
            if (w.en.lowercase() !in states) items.add(WordItem(w, review = false))
        }
        // The book copy carries the real word count. p is the index after the last word scanned,
        // which finishWords saves as the next start.
        return WordBatch(b.copy(count = n), items, start, p, dueCount)
    }
    /**
     * Advances every item, reviews and new words alike, then saves nextPos. If a batch is never
     * finished, the same new words are offered again.
     */
    fun finishWords(batch: WordBatch) {
        val now = System.currentTimeMillis()
        prog.advanceAll(batch.book.id, batch.items.map { it.word.en.lowercase() }, now)
        setWordPos(batch.book.id, batch.nextPos)
    }

    /** 归档一张看过的卡，按 at 保留最近 WORD_CARDS_MAX 张 */
    fun putWordCard(card: WordCard) {
        // Empty cards are ignored. Cards are keyed by their at time, so a card with the same at
        // replaces the older one.
        if (card.words.isEmpty()) return
        val all = wordCards().toMutableMap()
        all[card.at] = card
        val arr = JSONArray()
        // Keeps the newest WORD_CARDS_MAX cards by at and stores them oldest first. Each word is
        // stored as a two-element [en, cn] array.
        for (c in all.values.sortedBy { it.at }.takeLast(WORD_CARDS_MAX)) {
            arr.put(JSONObject().apply {
                put("at", c.at)
                put("book", c.book)
                put("label", c.label)
                put("w", JSONArray().apply { c.words.forEach { w -> put(JSONArray().apply { put(w.en); put(w.cn) }) } })
            })
        }
        sp.edit().putString(K_WORD_CARDS, arr.toString()).apply()
    }
    /**
     * The LinkedHashMap keeps the stored oldest-first order. Cards whose word list is missing or
     * empty are skipped.
     */
    fun wordCards(): Map<Long, WordCard> {
        val raw = sp.getString(K_WORD_CARDS, "").orEmpty()
        if (raw.isBlank()) return emptyMap()
        val out = LinkedHashMap<Long, WordCard>()
        // The runCatching result is ignored, so if parsing fails partway the cards read before the
        // failure are still returned.
        runCatching {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val ws = o.optJSONArray("w") ?: continue
                val words = (0 until ws.length()).mapNotNull { j ->
                    val p = ws.optJSONArray(j) ?: return@mapNotNull null
                    Word(p.optString(0), p.optString(1))
                }
                if (words.isEmpty()) continue
                val at = o.optLong("at")
                out[at] = WordCard(at, o.optString("book"), o.optString("label"), words)
            }
        }
        return out
    }

    /** 词书下载完：文件已落到 filesDir/words，这里只记一条元数据 */
    fun addDownloaded(book: Wordbook, count: Int) {
        // Replaces any entry with the same id and keeps the count passed in rather than the book's
        // own count.
        val cur = downloadedBooks().filterNot { it.id == book.id }
        saveDownloaded(cur + book.copy(count = count, builtin = false))
    }
    /** 删已下载的词书：文件一并删，删的是当前词书就退回内置中考 */
    fun removeDownloaded(id: String) {
        // Removes the metadata first, then calls Wordbooks.forget, then deletes
        // filesDir/words/<id>.txt. A failed delete is swallowed. If the removed book was current,
        // the current book returns to the default.
        saveDownloaded(downloadedBooks().filterNot { it.id == id })
        Wordbooks.forget(id)
        runCatching { File(File(appCtx.filesDir, "words"), "$id.txt").delete() }
        if (wordBookId() == id) setWordBook(Wordbooks.DEFAULT_ID)
    }
    /**
     * Only downloaded books are stored. builtin is not written, and downloadedBooks sets it to
     * false on read.
     */
    private fun saveDownloaded(list: List<Wordbook>) {
        val arr = JSONArray()
        list.forEach { b -> arr.put(JSONObject().apply {
            put("id", b.id); put("name", b.name); put("count", b.count)
            put("category", b.category); put("file", b.file)
        }) }
        sp.edit().putString(K_WORD_BOOKS, arr.toString()).apply()
    }

    /**
     * Each table is one JSON object stored under its own prefs key. A missing key, a missing table
     * or unreadable JSON all give "".
     */
    private fun chatPref(table: String, key: String): String = runCatching {
        JSONObject(sp.getString(table, "{}") ?: "{}").optString(key)
    }.getOrDefault("")
    private fun putChatPref(table: String, key: String, value: String) {
        val o = runCatching { JSONObject(sp.getString(table, "{}") ?: "{}") }.getOrElse { JSONObject() }
        // An empty value deletes the key instead of storing "", so getters see the setting as
        // unset and use their defaults.
        if (value.isEmpty()) o.remove(key) else o.put(key, value)
        sp.edit().putString(table, o.toString()).apply()
    }

    // Active pass: JSON map {pkg: record}
    fun activePass(pkg: String): PassRecord? = sp.getString(K_ACTIVE, null)?.let {
        // Returns null when no active map is stored, when the package has no entry, or when its
        // record fails to parse.
        runCatching { JSONObject(it).let { o -> if (o.has(pkg)) PassRecord.fromJson(o.getJSONObject(pkg)) else null } }.getOrNull()
    }
    fun issuePass(pkg: String, round: Int, parentId: Long?, purpose: String,
                  minutes: Int, now: Long): PassRecord {
        // The current pass is closed first, as EXPIRED if now is at or past its expiry and
        // otherwise as REPLACED, so each package has at most one active pass.
        val cur = activePass(pkg)
        if (cur != null) closePass(pkg, if (now >= cur.expiresAt) "EXPIRED" else "REPLACED")
        // Ids come from a stored counter that only grows. clearRecords does not reset it, so ids
        // keep rising after a reset.
        val id = sp.getLong(K_ID_SEQ, 0L) + 1L
        sp.edit().putLong(K_ID_SEQ, id).apply()
        // An explicit parentId wins. Otherwise, a round above 1 links to the previous pass's
        // parent or, if it has none, to that pass itself, so every extension points at the chain
        // root. Example: root 7, then round 2 gets parent 7, then round 3 also gets 7.
        val effParent = parentId ?: if (round > 1 && cur != null) cur.parentId ?: cur.id else null
        // minutes*60_000L is a Long multiplication. Example: 30 minutes gives an expiry of
        // now+1,800,000.
        val rec = PassRecord(id, pkg, round, effParent, purpose, minutes, now,
            now + minutes * 60_000L)
        putActive(rec)
        return rec
    }
    /**
     * Adds extraStayMs to the final record and sets its end reason, appends it to history, then
     * removes it from the active map. With no active pass, nothing happens.
     */
    fun closePass(pkg: String, reason: String, extraStayMs: Long = 0L) {
        val rec = activePass(pkg) ?: return
        historyAppend(rec.copy(stayMs = rec.stayMs + extraStayMs, endReason = reason))
        removeActive(pkg)
    }
    /**
     * Updates only an existing active pass. Stay time for a package without a pass is dropped.
     */
    fun addStay(pkg: String, deltaMs: Long) {
        val rec = activePass(pkg) ?: return
        putActive(rec.copy(stayMs = rec.stayMs + deltaMs))
    }
    /**
     * Keyed by packageName, so storing a record replaces any earlier active pass for that package.
     */
    private fun putActive(rec: PassRecord) {
        val o = runCatching { JSONObject(sp.getString(K_ACTIVE, "{}") ?: "{}") }.getOrElse { JSONObject() }
        o.put(rec.packageName, rec.toJson()); sp.edit().putString(K_ACTIVE, o.toString()).apply()
    }
    private fun removeActive(pkg: String) {
        val o = runCatching { JSONObject(sp.getString(K_ACTIVE, "{}") ?: "{}") }.getOrElse { JSONObject() }
        o.remove(pkg); sp.edit().putString(K_ACTIVE, o.toString()).apply()
    }
    /**
     * History is capped at 3000 entries. Example: at 3001 entries, indices 1..3000 are kept and
     * the oldest is dropped.
     */
    private fun historyAppend(rec: PassRecord) {
        var arr = JSONArray(sp.getString(K_HISTORY, "[]") ?: "[]")
        arr.put(rec.toJson())
        if (arr.length() > 3000) { // keep the latest 3000
            val keep = JSONArray(); for (i in arr.length() - 3000 until arr.length()) keep.put(arr.get(i)); arr = keep
        }
        sp.edit().putString(K_HISTORY, arr.toString()).apply()
    }
    /**
     * Entries that fail to parse are skipped rather than stopping the whole read.
     */
    fun history(): List<PassRecord> {
        val arr = JSONArray(sp.getString(K_HISTORY, "[]") ?: "[]")
        return List(arr.length()) { runCatching { PassRecord.fromJson(arr.getJSONObject(it)) }.getOrNull() }.filterNotNull()
    }

    // Abort events
    fun addAbandon(pkg: String, round: Int, now: Long, reason: String = "", kind: String = "ABANDON") {
        // The kind defaults to "ABANDON". surrenderCountToday and altCount pick out the
        // "SURRENDER" and "ALTERNATIVE" kinds from this same array.
        val a = JSONArray(sp.getString(K_ABANDON, "[]") ?: "[]")
        a.put(JSONObject().apply { put("pkg", pkg); put("round", round); put("at", now); put("reason", reason); put("kind", kind) })
        sp.edit().putString(K_ABANDON, a.toString()).apply()
    }
    /** 今天认输了几回：不分应用 */
    fun surrenderCountToday(): Int {
        // Counts surrenders across all packages since local midnight.
        val start = todayStart()
        return abandons().count { it.occurredAt >= start && it.kind == "SURRENDER" }
    }
    /** 今天写了理由的替代行动次数 */
    fun altCount(): Int {
        // Alternative actions count only when their reason is non-blank.
        val start = todayStart()
        return abandons().count { it.occurredAt >= start && it.kind == "ALTERNATIVE" && it.reason.isNotBlank() }
    }

    // ── 聊天消息：按聊天 key 分；删除时按 key/at/ai/text 定位 ──
    fun addSay(chatKey: String, text: String, now: Long, voice: String = "", durMs: Int = 0,
               ai: Boolean = false, quote: String = "", quoteMine: Boolean = false,
               tool: String = "", toolTarget: String = "", toolPick: String = "",
               steps: List<String> = emptyList(), think: String = "", tokens: Long = 0L) {
        // Text is trimmed. A message is skipped only when both the text and the voice are empty,
        // so voice-only messages are kept.
        val t = text.trim()
        if (t.isEmpty() && voice.isBlank()) return
        var a = JSONArray(sp.getString(K_SAY, "[]") ?: "[]")
        // Optional fields are written only when set, under short names that says() reads back:
        // quote up to 120 characters, tool 24, tt 40, tp 24, at most 12 steps of 60 characters
        // each, think 1500.
        a.put(JSONObject().apply { put("key", chatKey); put("text", t); put("at", now); put("voice", voice); put("dur", durMs)
            if (ai) put("ai", true)
            if (quote.isNotBlank()) put("quote", quote.take(120))
            if (quote.isNotBlank() && quoteMine) put("qm", true)
            if (tool.isNotBlank()) put("tool", tool.take(24))
            if (toolTarget.isNotBlank()) put("tt", toolTarget.take(40))
            if (toolPick.isNotBlank()) put("tp", toolPick.take(24))
            if (steps.isNotEmpty()) put("st", JSONArray().apply { steps.take(12).forEach { put(it.take(60)) } })
            if (think.isNotBlank()) put("th", think.take(1500))
            if (tokens > 0) put("tk", tokens) })
        // The log is capped at 2000 messages across all chats, and the oldest are dropped first.
        if (a.length() > 2000) { val keep = JSONArray(); for (i in a.length() - 2000 until a.length()) keep.put(a.get(i)); a = keep }
        sp.edit().putString(K_SAY, a.toString()).apply()
    }
    /**
     * Entries that cannot be parsed are skipped. Missing fields take defaults, and blank steps are
     * dropped.
     */
    fun says(): List<Say> {
        val a = JSONArray(sp.getString(K_SAY, "[]") ?: "[]")
        return List(a.length()) { i -> runCatching { a.getJSONObject(i).let {
            Say(it.optString("key"), it.optString("text"), it.optLong("at"),
                it.optString("voice"), it.optInt("dur", 0), it.optBoolean("ai", false),
                it.optString("quote"), it.optBoolean("qm", false),
                it.optString("tool"), it.optString("tt"), it.optString("tp"),
                it.optJSONArray("st")?.let { ap -> (0 until ap.length()).map { j -> ap.optString(j) }.filter { s -> s.isNotBlank() } } ?: emptyList(),
                it.optString("th"), it.optLong("tk", 0L)) } }.getOrNull() }.filterNotNull()
    }
    /** 某个聊天的消息流水 */
    fun says(chatKey: String): List<Say> = says().filter { it.chatKey == chatKey }
    /**
     * Deletes only the first entry whose key, at, ai flag and text all match. Entries that are not
     * objects are left out of the rewritten array, which is saved only when a match was found.
     */
    fun deleteSay(chatKey: String, at: Long, ai: Boolean, text: String) {
        val a = JSONArray(sp.getString(K_SAY, "[]") ?: "[]")
        val keep = JSONArray()
        var done = false
        for (i in 0 until a.length()) {                      // 只删第一条 key/at/ai/text 全对上的
            val o = a.optJSONObject(i) ?: continue
            if (!done && o.optString("key") == chatKey && o.optLong("at") == at
                && o.optBoolean("ai", false) == ai && o.optString("text") == text) done = true else keep.put(o)
        }
        if (done) sp.edit().putString(K_SAY, keep.toString()).apply()
    }
    /**
     * Always rewrites the array, even when no message matched. Entries that are not objects are
     * dropped.
     */
    fun clearSays(chatKey: String) {
        val a = JSONArray(sp.getString(K_SAY, "[]") ?: "[]")
        val keep = JSONArray(); for (i in 0 until a.length()) a.optJSONObject(i)?.let { if (it.optString("key") != chatKey) keep.put(it) }
        sp.edit().putString(K_SAY, keep.toString()).apply()
    }

    fun addBypass(pkg: String, round: Int, now: Long) {
        val a = JSONArray(sp.getString(K_BYPASS, "[]") ?: "[]")
        a.put(JSONObject().apply { put("pkg", pkg); put("round", round); put("at", now) })
        sp.edit().putString(K_BYPASS, a.toString()).apply()
    }

    /**
     * A missing round reads as 1. Unparsable entries are skipped.
     */
    fun bypasses(): List<BypassRecord> {
        val a = JSONArray(sp.getString(K_BYPASS, "[]") ?: "[]")
        return List(a.length()) { i ->
            runCatching { a.getJSONObject(i).let { o ->
                BypassRecord(o.optString("pkg"), o.optInt("round", 1), o.optLong("at"))
            } }.getOrNull()
        }.filterNotNull()
    }

    /** 今天的绕过次数 */
    fun bypassCount(): Int {
        // Counts bypasses from all packages since local midnight. Entries that cannot be read
        // count as not today.
        val start = todayStart()
        val a = JSONArray(sp.getString(K_BYPASS, "[]") ?: "[]")
        return (0 until a.length()).count { runCatching { a.getJSONObject(it).optLong("at") >= start }.getOrDefault(false) }
    }

    fun addReject(pkg: String, raw: String, reason: String, now: Long) {
        val a = JSONArray(sp.getString(K_REJECT, "[]") ?: "[]")
        a.put(JSONObject().apply { put("pkg", pkg); put("raw", raw); put("reason", reason); put("at", now) })
        sp.edit().putString(K_REJECT, a.toString()).apply()
    }

    // Queries (used by popup + dashboard)
    fun abandons(): List<AbandonRecord> {
        // A missing kind reads as "ABANDON", so entries saved without a kind count as plain
        // abandons.
        val a = JSONArray(sp.getString(K_ABANDON, "[]") ?: "[]")
        return List(a.length()) { i -> runCatching { a.getJSONObject(i).let { o ->
            AbandonRecord(o.optString("pkg"), o.optInt("round", 1), o.optLong("at"), o.optString("reason"), o.optString("kind", "ABANDON")) } }.getOrNull() }.filterNotNull()
    }
    /**
     * Unparsable entries are skipped, as in the other log readers.
     */
    fun rejects(): List<RejectRecord> {
        val a = JSONArray(sp.getString(K_REJECT, "[]") ?: "[]")
        return List(a.length()) { i -> runCatching { a.getJSONObject(i).let { o ->
            RejectRecord(o.optString("pkg"), o.optString("raw"), o.optString("reason"), o.optLong("at")) } }.getOrNull() }.filterNotNull()
    }
    fun todayPassCount(): Int {
        // Adds every active pass whatever its issue time. Example: a pass issued yesterday at
        // 23:50 that is still open counts toward today.
        val start = todayStart(); return history().count { it.issuedAt >= start } + activeCount()
    }
    /**
     * Counts keys in the active map, which is one per package.
     */
    private fun activeCount(): Int = runCatching { JSONObject(sp.getString(K_ACTIVE, "{}") ?: "{}").length() }.getOrDefault(0)

    fun todayStats(): TodayStats {
        val start = todayStart()
        // Combines history and active passes, both filtered to those issued since midnight.
        val hist = history().filter { it.issuedAt >= start } + activePasses().filter { it.issuedAt >= start }
        // Counts abandon entries of every kind, not only SURRENDER.
        val surrenders = abandons().count { it.occurredAt >= start }
        val rejects = rejects().count { it.occurredAt >= start }
        // Any pass with a round above 1 counts as an extension.
        val extensions = hist.count { it.round > 1 }
        return TodayStats(hist.size, surrenders, rejects,
            hist.sumOf { it.declaredMinutes }, hist.sumOf { it.stayMs }, extensions)
    }

    fun activePasses(): List<PassRecord> = runCatching {
        val o = JSONObject(sp.getString(K_ACTIVE, "{}") ?: "{}")
        o.keys().asSequence().mapNotNull { runCatching { PassRecord.fromJson(o.getJSONObject(it)) }.getOrNull() }.toList()
    }.getOrElse { emptyList() }

    /** 今天这个 APP 领了几张凭证 + 累计分钟 */
    fun todayCountFor(pkg: String): Int {
        // Counts closed passes only. An active pass for the package is not included.
        val start = todayStart()
        return history().count { it.packageName == pkg && it.issuedAt >= start }
    }
    fun todayMinutesFor(pkg: String): Long {
        val start = todayStart()
        // Floors to whole minutes. Example: 150,000 ms gives 2.
        return history().filter { it.packageName == pkg && it.issuedAt >= start }.sumOf { it.stayMs } / 60000L
    }

    /** 链子任意一节的目的 = 根的目的。根在 history/active 两头找 */
    fun rootPurposeOf(pass: PassRecord): String? {
        // The root is parentId or the pass itself. Because issuePass's fallback links every
        // extension straight to the root, one lookup suffices. The search goes history, then
        // active passes, then the pass's own purpose.
        val rootId = pass.parentId ?: pass.id
        return history().firstOrNull { it.id == rootId }?.purposeText
            ?: activePasses().firstOrNull { it.id == rootId }?.purposeText
            ?: pass.purposeText
    }

    /** 这个 APP 最近一张已结束的凭证 */
    fun lastClosedPass(pkg: String): PassRecord? = history().filter { it.packageName == pkg }.maxByOrNull { it.issuedAt }

    /** 平均停留（分钟，近 days 天，只算停留满 1 分钟的；不足两条返回 null） */
    fun avgStayMinutes(pkg: String, days: Int = 7): Long? {
        // Example: stays of 120,000, 180,000 and 300,000 ms sum to 600,000. Dividing by 3 gives
        // 200,000, which floors to 3 minutes. Stays under a minute are ignored, and fewer than two
        // passes give null.
        val since = System.currentTimeMillis() - days * 86_400_000L
        val list = history().filter { it.packageName == pkg && it.issuedAt >= since && it.stayMs >= 60_000L }
        if (list.size < 2) return null
        return list.map { it.stayMs }.sum() / list.size / 60_000L
    }

    /** 同目的领取计数：今天已结束的 + 进行中的 */
    fun purposeCount(pkg: String, text: String): Int {
        // Compares trimmed purposes exactly. Blank text gives 0. Closed passes count only from
        // today, while active passes count whatever their issue day.
        val t = text.trim()
        if (t.isEmpty()) return 0
        val since = dayStartOf(0)
        val closed = history().count { it.packageName == pkg && it.purposeText.orEmpty().trim() == t && it.issuedAt >= since }
        val open = activePasses().count { it.packageName == pkg && it.purposeText.orEmpty().trim() == t }
        return closed + open
    }

    /**
     * 这个 APP 今天用过的目的（含进行中），去掉空的和 QUOTA_PURPOSE，去重后取最后 limit 条。
     */
    fun recentPurposes(pkg: String, limit: Int = 12): List<String> = runCatching {
        // Example: today's purposes "a", "b", "a" plus an active "c" give ["a", "b", "c"].
        // distinct keeps first occurrences, then takeLast(limit) keeps the newest distinct ones.
        val todayFrom = dayStartOf(0)
        val fromToday = history().filter { it.packageName == pkg && it.issuedAt >= todayFrom }.map { it.purposeText.orEmpty().trim() }
        val fromActive = activePasses().filter { it.packageName == pkg }.map { it.purposeText.orEmpty().trim() }
        (fromToday + fromActive).filter { it.isNotEmpty() && it != QUOTA_PURPOSE }.distinct().takeLast(limit)
    }.getOrElse { emptyList() }

    /** 周报对照：第 N 个自然周（周一起算）累计停留 ms。weeksAgo=0 = 本周，1 = 上周 */
    fun weekStayMs(weeksAgo: Int): Long {
        // Example: weeksAgo=1 spans last Monday 00:00 up to this Monday 00:00. Only closed passes
        // count, and each one's whole stay goes to the week it was issued in.
        val mondayBase = weekStartMs() - weeksAgo * 7 * 86_400_000L
        val end = mondayBase + 7 * 86_400_000L
        return history().filter { it.issuedAt >= mondayBase && it.issuedAt < end }.sumOf { it.stayMs }
    }

    /** 本自然周周一 00:00（系统日历，和 dayStartOf 同源时区）。周日归上周末 */
    private fun weekStartMs(): Long {
        val cal = java.util.Calendar.getInstance().apply {
            set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0)
        }
        // Example: Monday (2) goes back 0 days, Wednesday (4) goes back 2, and Sunday goes back 6.
        // The Monday start is computed explicitly, so the locale's first day of the week does not
        // matter.
        val dow = cal.get(java.util.Calendar.DAY_OF_WEEK) // 周日=1 ... 周六=7
        val back = if (dow == java.util.Calendar.SUNDAY) 6 else dow - 2
        cal.add(java.util.Calendar.DAY_OF_YEAR, -back)
        return cal.timeInMillis
    }

    /** 今天 00:00（本地时区） */
    private fun todayStart(): Long {
        // Uses the device's current time zone. todayStart and dayStartOf(0) give the same value.
        val cal = java.util.Calendar.getInstance().apply {
            set(java.util.Calendar.HOUR_OF_DAY, 0)
            set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0)
            set(java.util.Calendar.MILLISECOND, 0)
        }
        return cal.timeInMillis
    }

    /**
     * An offset of 0 gives today's midnight and 1 gives yesterday's. Calendar.add rolls across
     * month and year boundaries.
     */
    fun dayStartOf(offsetDays: Int): Long {
        val cal = java.util.Calendar.getInstance().apply {
            set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0); set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0)
            add(java.util.Calendar.DAY_OF_YEAR, -offsetDays)
        }
        return cal.timeInMillis
    }

    /**
     * 今天和本周（周一起）的累计停留，含进行中的凭证；应用内页面算进所属包；同一个包 2 秒内复用上次结果。
     * @return [todayMs, weekMs]
     */
    private var usedCacheAt = 0L
    private var usedCachePkg = ""
    /**
     * Holds [todayMs, weekMs] for usedCachePkg, computed at usedCacheAt.
     */
    private val usedCache = longArrayOf(0, 0)
    fun usedMs(pkg: String): LongArray {
        val now = System.currentTimeMillis()
        // Returns a copy so callers cannot change the cache. Changes made within 2 seconds are not
        // reflected for the same package.
        if (pkg == usedCachePkg && now - usedCacheAt < 2_000) return usedCache.copyOf()
        val todayStart = dayStartOf(0)
        val weekStart = weekStartMs()
        // InAppTargets.basePkg maps in-app subtypes to their host, so their time counts toward the
        // host. History is limited to this week, while active passes count in full.
        val src = history().filter { InAppTargets.basePkg(it.packageName) == pkg && it.issuedAt >= weekStart } + activePasses().filter { InAppTargets.basePkg(it.packageName) == pkg }
        var t = 0L; var w = 0L
        // Each pass's whole stay counts toward today only if it was issued since midnight.
        // Example: a pass issued Monday 23:00 that ran 90 minutes counts entirely toward Monday.
        for (r in src) { w += r.stayMs; if (r.issuedAt >= todayStart) t += r.stayMs }
        usedCachePkg = pkg; usedCacheAt = now; usedCache[0] = t; usedCache[1] = w
        return longArrayOf(t, w)
    }

    /** 每 APP 每天/每周额度（分钟）：默认豁免 */
    data class AppQuota(val dayMin: Int = 0, val weekMin: Int = 0, val exempt: Boolean = true) {
        /**
         * True when neither a daily nor a weekly limit is positive.
         */
        val none: Boolean get() = dayMin <= 0 && weekMin <= 0
    }
    fun quota(pkg: String): AppQuota = runCatching {
        // A package with no entry gets the default AppQuota, which is exempt with no limits. A
        // missing "x" also reads as exempt.
        val o = JSONObject(sp.getString(K_QUOTA, "{}") ?: "{}").optJSONObject(pkg) ?: return AppQuota()
        AppQuota(o.optInt("d", 0), o.optInt("w", 0), o.optBoolean("x", true))
    }.getOrDefault(AppQuota())
    fun setQuota(pkg: String, q: AppQuota) {
        runCatching {
            val root = JSONObject(sp.getString(K_QUOTA, "{}") ?: "{}")
            // A quota equal to the default (no limits and exempt) is removed rather than stored. A
            // failed read or write is swallowed.
            if (q.none && q.exempt) root.remove(pkg) else root.put(pkg, JSONObject().apply {
                put("d", q.dayMin); put("w", q.weekMin); put("x", q.exempt)
            })
            sp.edit().putString(K_QUOTA, root.toString()).apply()
        }
    }

    // Export / records reset
    fun exportJson(): String {
        // Copies the stored record arrays and the watched list, pretty-printed with an indent of
        // 2. Settings, active passes, skills and word data are not included.
        val root = JSONObject()
        root.put("exportedAt", System.currentTimeMillis())
        root.put("history", JSONArray(sp.getString(K_HISTORY, "[]") ?: "[]"))
        root.put("abandon", JSONArray(sp.getString(K_ABANDON, "[]") ?: "[]"))
        root.put("reject", JSONArray(sp.getString(K_REJECT, "[]") ?: "[]"))
        root.put("bypass", JSONArray(sp.getString(K_BYPASS, "[]") ?: "[]"))
        root.put("altLog", JSONArray(sp.getString(K_ALT_LOG, "[]") ?: "[]"))
        root.put("say", JSONArray(sp.getString(K_SAY, "[]") ?: "[]"))
        root.put("watched", JSONArray(watched().toList()))
        return root.toString(2)
    }
    fun clearRecords() {
        // Removes records, active passes and suppressUntil, then deletes the voice files.
        // Settings, quotas, skills, word data and the id counter stay.
        sp.edit().remove(K_HISTORY).remove(K_ACTIVE).remove(K_ABANDON).remove(K_BYPASS).remove(K_REJECT).remove(K_ALT_LOG).remove(K_SAY).remove(K_SUPPRESS_UNTIL).apply()
        VoiceStore.deleteAll(appCtx) // 录音一起删
    }

    // Achievement metrics
    fun recordCount(): Int = history().size + abandons().size + rejects().size + bypasses().size + altLogs().size
    /**
     * Returns the earliest time across the five record logs, or 0 when all are empty. Chat
     * messages are not included.
     */
    fun firstRecordAt(): Long {
        val t = mutableListOf<Long>()
        t += history().map { it.issuedAt }
        t += abandons().map { it.occurredAt }
        t += rejects().map { it.occurredAt }
        t += bypasses().map { it.at }
        t += altLogs().map { it.at }
        return t.minOrNull() ?: 0L
    }
    /**
     * Counts closed and active passes, without a time filter.
     */
    fun totalPassCount(): Int = history().size + activePasses().size
    fun totalAltCount(): Int = altLogs().size

    // Alternative-action logs
    fun logAlt(action: String, note: String, now: Long, recordingPath: String = "", recordingMs: Int = 0) {
        // The recording path and duration are stored under the same "voice" and "dur" names that
        // chat messages use.
        val a = JSONArray(sp.getString(K_ALT_LOG, "[]") ?: "[]")
        a.put(JSONObject().apply { put("action", action); put("note", note); put("at", now); put("voice", recordingPath); put("dur", recordingMs) })
        sp.edit().putString(K_ALT_LOG, a.toString()).apply()
    }
    fun altLogs(): List<AltLog> {
        val a = JSONArray(sp.getString(K_ALT_LOG, "[]") ?: "[]")
        return List(a.length()) { i -> runCatching { a.getJSONObject(i).let { o ->
            AltLog(o.optString("action"), o.optString("note"), o.optLong("at"), o.optString("voice"), o.optInt("dur", 0)) } }.getOrNull() }.filterNotNull()
    }
    /** 今天的动作日志 */
    fun altLogsToday(): List<AltLog> {
        // Filters from local midnight of the current day.
        val start = todayStart()
        return altLogs().filter { it.at >= start }
    }
    /**
     * Renames exact matches only and writes only when something changed. Unreadable JSON or blank
     * names leave the log untouched.
     */
    fun renameAltAction(from: String, to: String) {
        if (from == to || from.isBlank() || to.isBlank()) return
        val raw = sp.getString(K_ALT_LOG, "[]") ?: "[]"
        val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return
        var touched = false
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            if (o.optString("action") == from) {
                o.put("action", to)
                touched = true
            }
        }
        if (touched) sp.edit().putString(K_ALT_LOG, arr.toString()).apply()
    }
    /** 今天某个动作的次数 */
    fun altCountToday(action: String): Int = altLogsToday().count { normAction(it.action) == action }
    /** 今日各动作完成数（按首次出现顺序） */
    fun altSummaryToday(): List<Pair<String, Int>> = altLogsToday()
        .groupBy { it.action }.map { it.key to it.value.size }
    /**
     * Stored actions are normalized, but the argument is not, so callers must pass an already
     * normalized name.
     */
    fun altCountAll(action: String): Int = altLogs().count { normAction(it.action) == action }

    // ── 技能：存的是做法全文，按名字去重，最多 40 条 ──
    fun skills(): List<SkillItem> {
        // Sorted by run count, highest first, and by most recent at when run counts tie.
        // Unreadable JSON gives an empty list.
        val arr = runCatching { JSONArray(sp.getString(K_SKILLS, "[]") ?: "[]") }.getOrElse { JSONArray() }
        return (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let { SkillItem.of(it) } }
            .sortedWith(compareByDescending<SkillItem> { it.runs }.thenByDescending { it.at })
    }
    /** 通用技能（pkg 为空）+ 属于 scope 这个 APP 的 */
    fun skillsFor(scope: String?): List<SkillItem> =
        skills().filter { it.pkg.isBlank() || (scope != null && it.pkg == scope) }
    /**
     * Names go through SkillItem.cleanName before comparing, the same way saveSkill stores them.
     */
    fun skillOf(name: String): SkillItem? {
        val n = SkillItem.cleanName(name)
        return skills().firstOrNull { it.name == n }
    }
    /**
     * Searches only general skills and those belonging to scope.
     */
    fun skillOfIn(name: String, scope: String?): SkillItem? {
        val n = SkillItem.cleanName(name)
        return skillsFor(scope).firstOrNull { it.name == n }
    }
    /** 同名覆盖（保留次数；pkg 为空时沿用旧的）；新建时满 40 条就不收 */
    fun saveSkill(name: String, desc: String, body: String, pkg: String = ""): Boolean {
        // Saving an existing name keeps its run count and, when pkg is blank, its old pkg, and
        // sets at to now. A new name is refused once 40 skills exist. desc is cut to 60 characters
        // and body to 4000.
        val n = SkillItem.cleanName(name)
        if (n.isEmpty() || body.isBlank()) return false
        val list = skills().toMutableList()
        val old = list.firstOrNull { it.name == n }
        if (old == null && list.size >= 40) return false
        val item = SkillItem(n, desc.trim().take(60), body.trim().take(4000), System.currentTimeMillis(),
            old?.runs ?: 0, pkg.trim().ifBlank { old?.pkg ?: "" })
        if (old != null) list.removeAll { it.name == n }
        list.add(item)
        writeSkills(list)
        return true
    }
    /**
     * Raises the run count by one, which moves the skill up in skills() ordering. Unknown names
     * are ignored.
     */
    fun bumpSkill(name: String) {
        val n = SkillItem.cleanName(name)
        val list = skills().toMutableList()
        val i = list.indexOfFirst { it.name == n }
        if (i < 0) return
        list[i] = list[i].copy(runs = list[i].runs + 1)
        writeSkills(list)
    }
    /**
     * A blank pkg makes the skill general, because skillsFor treats a blank pkg as shared. Writes
     * only when the scope changes.
     */
    fun setSkillScope(name: String, pkg: String) {
        val n = SkillItem.cleanName(name)
        val list = skills().toMutableList()
        val i = list.indexOfFirst { it.name == n }
        if (i < 0) return
        val p = pkg.trim()
        if (list[i].pkg != p) {
            list[i] = list[i].copy(pkg = p)
            writeSkills(list)
        }
    }
    fun removeSkill(name: String) {
        val n = SkillItem.cleanName(name)
        writeSkills(skills().filterNot { it.name == n })
    }
    /**
     * Stores the list in the order given. skills() re-sorts on read, so the stored order does not
     * matter.
     */
    private fun writeSkills(list: List<SkillItem>) {
        val arr = JSONArray()
        for (item in list) arr.put(item.toJson())
        sp.edit().putString(K_SKILLS, arr.toString()).apply()
    }
    /** 给模型看的技能目录：名字 + 简介，空就返回空串 */
    fun skillsBrief(scope: String? = null, max: Int = 12): String {
        // Takes the first max after sorting, so the most-run skills are listed first. Returns an
        // empty string when there are none, so callers can leave the section out.
        val list = skillsFor(scope).take(max)
        if (list.isEmpty()) return ""
        val sb = StringBuilder("你自己攒下来的做法（对上哪条就 read_skill 取全文，别凭印象瞎做）：\n")
        for (item in list) {
            sb.append("- ").append(item.name)
            if (item.desc.isNotBlank()) sb.append("：").append(item.desc)
            sb.append('\n')
        }
        return sb.toString()
    }

    /**
     * Each constant names a prefs entry. Renaming one leaves the data stored under the old name
     * unread.
     */
    companion object {
        private const val K_WATCHED = "watched"
        private const val K_HISTORY = "history"
        private const val K_ACTIVE = "active"
        private const val K_ABANDON = "abandon"
        private const val K_BYPASS = "bypass"
        private const val K_REJECT = "reject"
        private const val K_ID_SEQ = "id_seq"
        private const val K_ALT_LOG = "alt_log"
        private const val K_SCRIPTS = "scripts"
        private const val K_STARTERS = "starters_seeded"
        private const val K_GAPS = "script_gaps"
        private const val K_SCRIPT_SHOWN = "script_shown"
        private const val K_CUSTOM_ACTIONS = "custom_actions"
        private const val K_LAST_POEM = "last_poem"
        private const val K_LOG_FILTER = "log_filter"
        private const val K_SUPPRESS_UNTIL = "suppress_until"
        private const val K_PAUSED = "paused"
        private const val K_NIGHT_LOCK = "night_lock"
        /** 守卫延迟（毫秒），默认 6 秒 */
        private const val K_GUARD_DELAY = "guard_delay_ms"
        /** 每APP额度：{包名:{d:日分钟,w:周分钟,x:豁免}} */
        private const val K_QUOTA = "app_quota"
        /** APP 时长预警：开关；已预警记录 {包名: at}；静音的 APP 集合；阈值（分钟） */
        private const val K_USAGE_WARN = "usage_warn"
        private const val K_USAGE_WARNED = "usage_warned"
        private const val K_USAGE_QUIET = "usage_quiet"
        private const val K_USAGE_WARN_MIN = "usage_warn_min"
        private const val K_AI_KEY = "ai_key"
        private const val K_AI_MODEL = "ai_model"
        private const val K_AI_BASE = "ai_base"
        private const val K_WORD_BASE = "word_base"
        private const val K_AI_AUTO = "ai_auto"
        private const val K_AI_REASON = "ai_reason"
        private const val K_REASON_PROMPT = "reason_prompt"
        private const val K_AI_PICK = "ai_pick"
        private const val K_ASSIST_PROMPT = "assist_prompt"
        private const val K_ASSIST_VERBOSITY = "assist_verbosity"
        private const val K_ASSIST_STARTERS = "assist_starters"
        private const val K_ASSIST_BRIEF = "assist_brief"
        private const val K_AI_LOG = "ai_log"
        private const val K_NICK = "me_nick"
        private const val K_BIO = "me_bio"
        private const val K_AVATAR = "me_avatar"
        private const val K_SAY = "say"
        private const val K_ACTION_HIDDEN = "action_hidden"
        private const val K_GROUP_NAMES = "group_names"
        private const val K_GROUP_ORDER = "group_order"
        private const val K_GROUP_HIDDEN = "group_hidden"
        private const val K_WORD_CARDS = "word_cards"
        private const val K_SKILLS = "skills"
        private const val K_PROACTIVE = "proactive_on"
        private const val K_PROACTIVE_DAY = "proactive_day"
        /**
         * The cap on archived word cards that putWordCard keeps.
         */
        private const val WORD_CARDS_MAX = 200
        private const val K_ACT_APP = "act_app"
        /** 助理聊天 key 的旧名与新名 */
        const val OLD_ASSISTANT_KEY = "act:生活助理"
        /**
         * Used with OLD_ASSISTANT_KEY by renameAssistantSays.
         */
        const val NEW_ASSISTANT_KEY = "act:AI助理"
        /**
         * Each chat_* table is a JSON object keyed by chat key and read through chatPref.
         */
        private const val K_CHAT_AI = "chat_ai"
        private const val K_CHAT_TRAIT = "chat_trait"
        private const val K_CHAT_PERSONA = "chat_persona"
        private const val K_CHAT_MODEL = "chat_model"
        private const val K_CHAT_ROLE = "chat_role"
        private const val K_CHAT_MEMO = "chat_memo"
        private const val K_CHAT_MEMO_AT = "chat_memo_at"
        private const val K_CHAT_TOOL = "chat_tool"
        private const val K_THEME = "theme_mode"
        /** 列表和键值对的分隔符 */
        private const val SEP = "\u0001"
        /** 额度内凭证的目的文字；recentPurposes 不列它 */
        const val QUOTA_PURPOSE = "额度内免监督"
    }
}
