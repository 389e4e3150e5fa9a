/*
 * Converts Script objects and their ScriptStep lists to and from org.json objects, and whole lists
 * to and from a JSON array string. encode maps each script through toJson, which writes its steps
 * with stepToJson. decode parses the array and passes each object through fromJson, which builds
 * its steps with stepFromJson. Step fields at their zero, false or blank value are left out when
 * writing and come back as defaults when reading.
 */
package app.beldevex.data

import org.json.JSONArray
import org.json.JSONObject

/** 剧本 ↔ JSON 的编解码。 */
object ScriptCodec {

    fun toJson(s: Script): JSONObject = JSONObject().apply {
        put("label", s.label)
        put("group", s.group)
        put("icon", s.icon)
        put("why", s.why)
        put("source", s.source)
        val arr = JSONArray()
        s.steps.forEach { arr.put(stepToJson(it)) }
        put("steps", arr)
    }

    /**
     * A field is written only when it differs from its default. Because the numeric checks are >
     * 0, a negative seconds, rounds, target, count or pass is also left out and reads back as 0.
     */
    private fun stepToJson(s: ScriptStep): JSONObject = JSONObject().apply {
        put("id", s.id)
        if (s.text.isNotBlank()) put("text", s.text)
        if (s.seconds > 0) put("seconds", s.seconds)
        if (s.rounds > 0) put("rounds", s.rounds)
        if (s.target > 0) put("target", s.target)
        if (s.unit.isNotBlank()) put("unit", s.unit)
        if (s.minChars > 0) put("minChars", s.minChars)
        if (s.judge) put("judge", true)
        if (s.speak) put("speak", true)
        if (s.src.isNotBlank()) put("src", s.src)
        if (s.count > 0) put("count", s.count)
        if (s.pass > 0) put("pass", s.pass)
        if (s.items.isNotEmpty()) {
            val a = JSONArray()
            s.items.forEach { a.put(it) }
            put("items", a)
        }
        if (s.deep) put("deep", true)
    }

    /** 从一个 JSON 对象解回 Script；缺 label 返回 null。未知字段忽略。 */
    fun fromJson(o: JSONObject): Script? {
        val label = o.optString("label").trim()
        // A missing or whitespace-only label rejects the whole script instead of producing an
        // unnamed one.
        if (label.isEmpty()) return null
        val arr = o.optJSONArray("steps") ?: JSONArray()
        val steps = ArrayList<ScriptStep>()
        for (i in 0 until arr.length()) {
            // Array entries that are not objects are skipped, and so are steps that stepFromJson
            // rejects, so the result can hold fewer steps than the array.
            val so = arr.optJSONObject(i) ?: continue
            stepFromJson(so)?.let { steps.add(it) }
        }
        // group falls back to "其他" both when the key is absent and when it is blank. source falls
        // back to "manual" only when the key is absent.
        return Script(
            label = label,
            group = o.optString("group", "其他").ifBlank { "其他" },
            icon = o.optString("icon"),
            why = o.optString("why"),
            source = o.optString("source", "manual"),
            steps = steps,
        )
    }

    private fun stepFromJson(o: JSONObject): ScriptStep? {
        val id = o.optString("id").trim()
        if (id.isEmpty()) return null
        val itemsArr = o.optJSONArray("items")
        // Blank entries in items are dropped, and a missing items array gives an empty list.
        val items = itemsArr?.let { a ->
            (0 until a.length()).mapNotNull { a.optString(it).takeIf(String::isNotBlank) }
        } ?: emptyList()
        // Absent numeric keys read as 0 and absent flags as false, which matches the defaults that
        // stepToJson leaves out. An absent src reads as "ai".
        return ScriptStep(
            id = id,
            text = o.optString("text"),
            seconds = o.optInt("seconds", 0),
            rounds = o.optInt("rounds", 0),
            target = o.optInt("target", 0),
            unit = o.optString("unit"),
            minChars = o.optInt("minChars", 0),
            judge = o.optBoolean("judge", false),
            speak = o.optBoolean("speak", false),
            src = o.optString("src", "ai"),
            count = o.optInt("count", 0),
            pass = o.optInt("pass", 0),
            items = items,
            deep = o.optBoolean("deep", false),
        )
    }

    /** 解析整段 JSON 数组文本 → 脚本列表（解析失败返回空）。 */
    fun decode(raw: String): List<Script> = runCatching {
        // Any parse error, for example text that is not a JSON array, is caught by runCatching and
        // yields an empty list instead of throwing.
        val arr = JSONArray(raw)
        (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let(::fromJson) }
    }.getOrDefault(emptyList())

    /**
     * An empty list encodes as "[]", which decode reads back as an empty list.
     */
    fun encode(list: List<Script>): String {
        val arr = JSONArray()
        list.forEach { arr.put(toJson(it)) }
        return arr.toString()
    }
}
