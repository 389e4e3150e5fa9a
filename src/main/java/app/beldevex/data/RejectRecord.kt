package app.beldevex.data

/**
 * 一条拒绝记录：哪个应用、原文、原因和发生时间。
 */
data class RejectRecord(
    val packageName: String,
    val rawText: String,
    val reason: String,
    val occurredAt: Long,
)
