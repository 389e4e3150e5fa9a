package app.beldevex.log

import androidx.compose.ui.geometry.Rect

/**
 * Private at file level, so only code in this file can build or read it.
 */
private data class MenuTarget(val line: Line, val anchor: Rect)
