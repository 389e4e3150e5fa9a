package app.beldevex.poem

// Old action names mapped to their current names
private val RENAMED_ACTIONS = mapOf(
    "学一篇古诗" to "学古诗",
    "看两页书" to "看书",
    "背 5 个单词" to "背单词",
    "做专注训练" to "舒尔特方格",
)

/**
 * Unlisted names pass through unchanged, so current names map to themselves.
 */
fun normAction(action: String): String = RENAMED_ACTIONS[action] ?: action
