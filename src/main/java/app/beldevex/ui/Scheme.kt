/*
 * Defines the semantic color roles and two fixed instances, LightScheme and DarkScheme; Palette
 * and Danger choose between them from Palette.dark. Adding a role means adding a constructor
 * parameter and giving it a value in both instances. Screens can reach the new role only after a
 * matching Palette getter is added.
 */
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

/**
 * In the light values, accent, button and inAvatarMe share one green, and dangerText matches the
 * dark scheme.
 */
internal val LightScheme = Scheme(
    bg = Color(0xFFEDEDED), surface = Color(0xFFFFFFFF), surfaceAlt = Color(0xFFF7F7F7), stroke = Color(0xFFE2E2E2),
    text = Color(0xFF191919), muted = Color(0xFF6F6F6F), faint = Color(0xFF9E9E9E),
    accent = Color(0xFF07C160), warn = Color(0xFFFA9D3B),
    button = Color(0xFF07C160), onButton = Color(0xFFFFFFFF), quiet = Color(0xFF576B95),
    dangerBg = Color(0xFFFFF1F0), dangerLine = Color(0xFFFFCCC7), dangerText = Color(0xFFFA5151), dangerSub = Color(0xFFD4837E),
    bubbleMe = Color(0xFF95EC69), bubbleOther = Color(0xFFFFFFFF), onBubbleMe = Color(0xFF191919), inAvatarMe = Color(0xFF07C160),
    field = Color(0xFFFFFFFF),
)

/**
 * The dark values keep the light scheme's accent, button, onButton, inAvatarMe and dangerText; the
 * other roles take darker or muted values.
 */
internal val DarkScheme = Scheme(
    bg = Color(0xFF111111), surface = Color(0xFF191919), surfaceAlt = Color(0xFF1F1F1F), stroke = Color(0xFF2E2E2E),
    text = Color(0xFFD5D5D5), muted = Color(0xFF9A9A9A), faint = Color(0xFF6C6C6C),
    accent = Color(0xFF07C160), warn = Color(0xFFD9883A),
    button = Color(0xFF07C160), onButton = Color(0xFFFFFFFF), quiet = Color(0xFF7D90A9),
    dangerBg = Color(0xFF2A1A19), dangerLine = Color(0xFF5C2B28), dangerText = Color(0xFFFA5151), dangerSub = Color(0xFFB0706B),
    bubbleMe = Color(0xFF3EB575), bubbleOther = Color(0xFF2C2C2C), onBubbleMe = Color(0xFF0D0D0D), inAvatarMe = Color(0xFF07C160),
    field = Color(0xFF2C2C2C),
)
