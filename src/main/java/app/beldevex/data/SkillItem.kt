/*
 * Holds one skill entry, writes it as a JSON object with short keys and reads it back through of.
 * cleanName normalizes a raw method name.
 */
package app.beldevex.data

import org.json.JSONObject

/** 技能库中的一项技能。 */
data class SkillItem(
    val name: String,    // 方法名
    val desc: String = "", // 一句描述
    val body: String = "", // 方法正文
    val at: Long = 0L,   // 时间戳
    val runs: Int = 0,   // 次数
    val pkg: String = "", // 来源套路包的 id
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("n", name); put("d", desc); put("b", body); put("at", at); put("r", runs)
        // pkg is written under "p" only when it is not blank, and of reads a missing "p" back as
        // empty.
        if (pkg.isNotBlank()) put("p", pkg)
    }

    companion object {
        fun of(o: JSONObject): SkillItem? {
            // Values are cast with as? String, so a non-string n, d, b or p counts as missing, and
            // a blank name rejects the entry.
            val n = (o.opt("n") as? String ?: "").trim()
            if (n.isEmpty()) return null
            // name, desc and pkg are trimmed on read, but body is kept as stored.
            return SkillItem(n, (o.opt("d") as? String ?: "").trim(), o.opt("b") as? String ?: "",
                o.optLong("at", 0L), o.optInt("r", 0), (o.opt("p") as? String ?: "").trim())
        }

        /** 把方法名洗干净：去空白、去引号和标点、最多 16 字。 */
        fun cleanName(raw: String): String =
            raw.trim().replace(Regex("[\\s　]+"), "")
                .replace(Regex("[「」\"'，。：:,.]+"), "").take(16)
    }
}
