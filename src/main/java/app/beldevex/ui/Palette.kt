/*
 * Holds the app-wide light/dark flag and forwards each color role to the matching Scheme every
 * time it is read.
 */
package app.beldevex.ui

import androidx.compose.runtime.mutableStateOf

/** 可随浅/深模式切换的调色板。 */
object Palette {
    /**
     * Backed by Compose state, so composables that read any color recompose when dark changes.
     */
    private val darkState = mutableStateOf(false)
    var dark: Boolean
        get() = darkState.value
        set(value) { darkState.value = value }

    private val c get() = if (dark) DarkScheme else LightScheme

    val bg get() = c.bg
    val surface get() = c.surface
    val surfaceAlt get() = c.surfaceAlt
    val stroke get() = c.stroke
    val text get() = c.text
    val muted get() = c.muted
    val faint get() = c.faint
    val accent get() = c.accent
    val warn get() = c.warn
    val button get() = c.button
    val onButton get() = c.onButton
    val quiet get() = c.quiet
    val bubbleMe get() = c.bubbleMe
    val bubbleOther get() = c.bubbleOther
    val onBubbleMe get() = c.onBubbleMe
    val inAvatarMe get() = c.inAvatarMe
    val field get() = c.field
    /**
     * These aliases reuse existing roles: card is surface, card2 is surfaceAlt, and border and
     * mutedBg are both stroke.
     */
    val danger get() = c.dangerText
    val card get() = c.surface
    val card2 get() = c.surfaceAlt
    val border get() = c.stroke
    val mutedBg get() = c.stroke
}
