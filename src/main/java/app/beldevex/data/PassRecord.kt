/*
 * Holds one pass record and turns it into an org.json object with short keys and back; toJson
 * writes a null parentId as -1, and fromJson reads any negative parentId as null, so a record
 * round-trips unchanged.
 */
package app.beldevex.data

import org.json.JSONObject

/**
 * 一次放行的记录。parentId 指向父放行的 id，没有父放行时为 null。
 */
data class PassRecord(
    val id: Long,
    val packageName: String,
    val round: Int,
    val parentId: Long?,
    val purposeText: String,
    val declaredMinutes: Int,
    val issuedAt: Long,
    val expiresAt: Long,
    val stayMs: Long = 0L,
    val endReason: String = "",
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("pkg", packageName)
        put("round", round)
        put("parentId", parentId ?: -1L)
        put("purpose", purposeText)
        put("declared", declaredMinutes)
        put("issuedAt", issuedAt)
        put("expiresAt", expiresAt)
        put("stayMs", stayMs)
        put("endReason", endReason)
    }

    companion object {
        /**
         * Absent keys take defaults instead of throwing: round becomes 1, stayMs and the other
         * numbers 0, and strings empty.
         */
        fun fromJson(o: JSONObject): PassRecord = PassRecord(
            id = o.optLong("id"),
            packageName = o.optString("pkg"),
            round = o.optInt("round", 1),
            parentId = o.optLong("parentId", -1L).let { if (it < 0) null else it },
            purposeText = o.optString("purpose"),
            declaredMinutes = o.optInt("declared"),
            issuedAt = o.optLong("issuedAt"),
            expiresAt = o.optLong("expiresAt"),
            stayMs = o.optLong("stayMs", 0L),
            endReason = o.optString("endReason"),
        )
    }
}
