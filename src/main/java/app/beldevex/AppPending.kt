package app.beldevex

/**
 * Single process-wide slot; null means unset, and each write replaces it.
 */
object AppPending { var actChat: String? = null }
