/*
 * Maps Palette onto Material's color roles, so Material components such as dialogs and switches
 * match the custom-drawn parts. KTheme gives practice screens three named roles read through
 * getters, so each read reflects the current Palette.
 */
package app.beldevex.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * 应用主题：Material 组件（对话框、开关、菜单）取 [Palette] 的当前配色。
 * Palette.dark is state, so an [applyTheme] that flips it recomposes everything inside.
 */
@Composable
fun BeldevexTheme(content: @Composable () -> Unit) {
    val k = Palette
    // Both branches set the same roles; dark only picks which base scheme supplies the roles not
    // set here.
    val colors = if (k.dark) darkColorScheme(
        primary = k.accent, onPrimary = k.onButton, secondary = k.quiet,
        background = k.bg, onBackground = k.text, surface = k.surface, onSurface = k.text,
        surfaceVariant = k.surfaceAlt, onSurfaceVariant = k.muted, outline = k.stroke, error = k.danger,
    ) else lightColorScheme(
        primary = k.accent, onPrimary = k.onButton, secondary = k.quiet,
        background = k.bg, onBackground = k.text, surface = k.surface, onSurface = k.text,
        surfaceVariant = k.surfaceAlt, onSurfaceVariant = k.muted, outline = k.stroke, error = k.danger,
    )
    MaterialTheme(colorScheme = colors, content = content)
}

/** 练习页用的几种角色色，跟随 [Palette]。 */
object KTheme {
    /**
     * A getter rather than a stored value, so each read returns the current palette's color after
     * a theme change.
     */
    val faint get() = Palette.faint
    val warn get() = Palette.warn
    val brand get() = Palette.accent
}
