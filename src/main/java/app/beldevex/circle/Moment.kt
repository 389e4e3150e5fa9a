package app.beldevex.circle

/** 圈子流里的一条「片刻」。
 *
 *  [at] 给每条片刻一个统一的排序时刻，[key] 是它的稳定身份。 */
sealed interface Moment {
    /**
     * Subtypes prefix the key by kind, like "day:", so keys differ across kinds.
     */
    val key: String
    val at: Long
    val name: String
    val body: String
}
