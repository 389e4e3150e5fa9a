/*
 * Checks that applyTheme, given a Store theme mode, switches both the Compose color scheme and the
 * activity's window background.
 */
package app.beldevex.ui

import android.graphics.drawable.ColorDrawable
import androidx.activity.ComponentActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import app.beldevex.data.Store
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ThemeTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Captured from inside BeldevexTheme so the scheme in use can be asserted outside composition.
     */
    private var bg = Color.Unspecified

    private fun apply(mode: String) {
        val act = rule.activity
        val store = Store(act)
        store.themeMode = mode
        // applyTheme changes the window, so it runs on the UI thread; waitForIdle lets
        // recomposition settle before the asserts.
        rule.runOnUiThread { applyTheme(act, store) }
        rule.waitForIdle()
    }

    /**
     * After applyTheme, the window background is expected to be a plain ColorDrawable.
     */
    private fun windowBg() = (rule.activity.window.decorView.background as ColorDrawable).color

    @Test
    fun themeModeSwitchesLightAndDark() {
        apply(ThemeMode.DARK)
        rule.setContent { BeldevexTheme { bg = MaterialTheme.colorScheme.background } }
        rule.runOnIdle { assertEquals(DarkScheme.bg, bg) }
        assertEquals(DarkScheme.bg.toArgb(), windowBg())

        // There is no new setContent here: the content already shown must recompose to the light
        // scheme.
        apply(ThemeMode.LIGHT)
        rule.runOnIdle { assertEquals(LightScheme.bg, bg) }
        assertEquals(LightScheme.bg.toArgb(), windowBg())
        assertEquals(LightScheme.dangerText, Danger.text)
    }

    @Test
    @Config(qualifiers = "night")
    fun systemModeFollowsNightSetting() {
        // The night qualifier makes SYSTEM resolve to dark.
        apply(ThemeMode.SYSTEM)
        rule.setContent { BeldevexTheme { bg = MaterialTheme.colorScheme.background } }
        rule.runOnIdle { assertEquals(DarkScheme.bg, bg) }
    }
}
