package app.beldevex.ui

/** 一项待修复的问题。 */
data class PermIssue(val title: String, val why: String, val fix: () -> Unit)
