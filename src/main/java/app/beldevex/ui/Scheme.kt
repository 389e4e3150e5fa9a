package app.beldevex.ui

import androidx.compose.ui.graphics.Color

/** 同一组语义角色的一套配色（浅/深各一份）。 */
internal class Scheme(
    val bg: Color, val surface: Color, val surfaceAlt: Color, val stroke: Color,
    val text: Color, val muted: Color, val faint: Color,
    val accent: Color, val warn: Color,
    val button: Color, val onButton: Color, val quiet: Color,
    val dangerBg: Color, val dangerLine: Color, val dangerText: Color, val dangerSub: Color,
    val bubbleMe: Color, val bubbleOther: Color, val onBubbleMe: Color, val inAvatarMe: Color,
    val field: Color
)
