/*
 * Summary counts for one book's schedule, as built by WordProgress.stats.
 */
package app.beldevex.data

data class WordStats(
    /** 摸过的总词数 */
    val seen: Int,
    /** 到点要复习的 */
    val due: Int,
    val mastered: Int,
    /** 未毕业词里最早的复习点；没有未毕业的词就是 0 */
    val nextDue: Long,
)
