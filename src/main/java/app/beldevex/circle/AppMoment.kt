package app.beldevex.circle

/** 一款 App 的使用痕迹 */
data class AppMoment(
    val pkg: String,
    val lastAt: Long,
    val stayMs7: Long,
    val stayMsPrev7: Long,
    val pass7: Int,
    val days14: List<Long>,
    override val name: String,
    override val body: String,
) : Moment { override val key: String get() = "app:$pkg"; override val at: Long get() = lastAt }
