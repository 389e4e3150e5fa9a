/*
 * Schedule record for one word; a step of 9 or more, past all nine intervals, means mastered.
 */
package app.beldevex.data

data class WordState(val step: Int, val dueAt: Long) {
    val mastered get() = step >= WordProgress.STEPS.size
}
