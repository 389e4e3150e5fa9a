package app.beldevex.circle

/** 一类操作的行为 */
data class ActionMoment(
    val action: String,
    val total: Int,
    val todayCount: Int,
    val lastAt: Long,
    val lastNote: String,
    val last7: Int,
    val prev7: Int,
    val streakDays: Int,
    val recent: List<Boolean>,
    override val name: String,
    override val body: String,
) : Moment { override val key: String get() = "act:$action"; override val at: Long get() = lastAt }
