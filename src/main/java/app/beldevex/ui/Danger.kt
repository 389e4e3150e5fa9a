/*
 * Exposes the four danger-role colors; each getter re-reads Palette.dark, so every read picks
 * DarkScheme or LightScheme at that moment.
 */
package app.beldevex.ui

import androidx.compose.ui.graphics.Color

object Danger {
    val bg: Color get() = (if (Palette.dark) DarkScheme else LightScheme).dangerBg
    val line: Color get() = (if (Palette.dark) DarkScheme else LightScheme).dangerLine
    val text: Color get() = (if (Palette.dark) DarkScheme else LightScheme).dangerText
    val sub: Color get() = (if (Palette.dark) DarkScheme else LightScheme).dangerSub
}
