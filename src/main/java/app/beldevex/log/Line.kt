package app.beldevex.log

import app.beldevex.data.WordCard

/**
 * Only at, seq, mine and text are required; every other field defaults to empty, false, zero or
 * null, so a plain message sets just those four.
 */
data class Line(
    val at: Long, val seq: Int, val mine: Boolean, val text: String, val note: String = "",
    val warn: Boolean = false, val voice: String = "", val voiceMs: Int = 0, val poem: String = "",
    val wordCard: WordCard? = null, val ai: Boolean = false,
    val quote: String = "", val quoteMine: Boolean = false, val deletable: Boolean = false,
    val tool: String = "", val toolTarget: String = "", val toolPick: String = "",
    /** The steps this turn ran. */
    val steps: List<String> = emptyList(),
    /** The deliberation text. Empty means this turn had none. */
    val think: String = "",
    /** Token count of the deliberation; zero when unknown. */
    val tokens: Long = 0
)
