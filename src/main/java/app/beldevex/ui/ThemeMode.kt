/*
 * Turns the stored theme-mode string into a dark flag and applies that flag to the palette and the
 * activity window. resolveDark maps light and dark directly. Any other string, including system,
 * follows the device's current night mode.
 */
package app.beldevex.ui

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import androidx.compose.ui.graphics.toArgb
import androidx.core.view.WindowCompat
import app.beldevex.data.Store

/** 主题模式：light 浅色 / dark 深色 / system 跟随系统。 */
object ThemeMode {
    const val LIGHT = "light"; const val DARK = "dark"; const val SYSTEM = "system"
    val options = listOf(LIGHT to "浅色", DARK to "深色", SYSTEM to "跟随系统")
}

/** 把模式名解析成"是否深色"（system 看系统当前是否夜间）。 */
fun resolveDark(mode: String, ctx: Context): Boolean = when (mode) {
    ThemeMode.DARK -> true
    ThemeMode.LIGHT -> false
    else -> (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
        Configuration.UI_MODE_NIGHT_YES
}

/** 根据 store 里的主题设置，应用调色板 + 窗口底色 + 状态栏/导航栏图标深浅。 */
fun applyTheme(activity: Activity, store: Store) {
    val dark = resolveDark(store.themeMode, activity)
    // Palette.dark must be set before Palette.bg is read below, because bg picks its scheme from
    // this flag.
    Palette.dark = dark
    activity.window.setBackgroundDrawable(ColorDrawable(Palette.bg.toArgb()))
    val ctl = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
    ctl.isAppearanceLightStatusBars = !dark
    ctl.isAppearanceLightNavigationBars = !dark
}
