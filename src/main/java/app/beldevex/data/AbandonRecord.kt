/*
 * One package event in a round; kind defaults to ABANDON.
 */
package app.beldevex.data

data class AbandonRecord(
    val packageName: String,
    val round: Int,
    val occurredAt: Long,
    val reason: String = "",
    val kind: String = "ABANDON",
)
