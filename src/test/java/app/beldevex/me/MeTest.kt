/*
 * Tests the profile and settings Compose screens on their own, on a bare ComponentActivity with a
 * Store built on it. settings() renders SettingsScreen the way MainActivity opens it, with
 * accessibility off and the overlay and usage permissions on. Its callbacks set test fields so
 * taps can be checked, and onChanged and onSetTheme bump version, a Compose state the screen
 * takes, so a change redraws it. back() presses back through the activity's dispatcher to leave a
 * sub-page and check the summary on the page above.
 */
package app.beldevex.me

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import app.beldevex.data.Store
import app.beldevex.ui.Palette
import app.beldevex.ui.applyTheme
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MeTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * Lazy so the activity is read only after the rule has launched it.
     */
    private val store by lazy { Store(rule.activity) }
    /**
     * A Compose state, so bumping it recomposes every screen that takes it.
     */
    private var version by mutableIntStateOf(0)
    /**
     * Counts onChanged calls; the export-then-clear test expects exactly one.
     */
    private var changed = 0
    private var fixedAccessibility = false

    /** Sub.SETTINGS as MainActivity opens it, with accessibility the one permission missing. */
    private fun settings() = rule.setContent {
        SettingsScreen(
            store, version, onBack = {},
            accessibility = false, overlay = true, usage = true,
            onWatched = {},
            onOpenAccessibility = { fixedAccessibility = true }, onOpenOverlay = {}, onOpenUsage = {},
            onChanged = { changed++; version++ },
            onSetTheme = { m -> store.themeMode = m; applyTheme(rule.activity, store); version++ },
        )
    }

    /**
     * The dispatcher is driven on the UI thread.
     */
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    @Test fun profileOpensPersonalInfoWhereAnEditedNameShows() {
        // Switches between the profile and personal-info screens; the profile is given 2 watched
        // apps and 1 permission issue, which its summary line shows.
        var personal by mutableStateOf(false)
        rule.setContent {
            if (personal) PersonalInfoScreen(store, version, onBack = { personal = false }, onChanged = { version++ })
            else ProfileScreen(store, version, 2, permIssues = 1, onStats = {}, onSettings = {},
                onPersonal = { personal = true }, onMood = {})
        }
        rule.onNodeWithText("监督 2 个 · 1 项权限待给").assertExists()
        rule.onNodeWithText("废了么").performClick()
        rule.onNodeWithText("名字").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("小满")
        rule.onNodeWithText("保存").performClick()
        assertEquals("小满", store.nickname)
        rule.onNodeWithText("小满").assertExists()
        personal = false
        // Back on the profile, the new name still shows.
        rule.onNodeWithText("小满").assertExists()
    }

    @Test fun themeGoesDarkAndBack() {
        settings()
        rule.onNodeWithText("外观").performClick()
        rule.onNodeWithText("深色").performClick()
        assertEquals("dark", store.themeMode)
        // Each theme choice is stored and Palette.dark follows it.
        assertTrue(Palette.dark)
        rule.onNodeWithText("浅色").performClick()
        assertEquals("light", store.themeMode)
        assertFalse(Palette.dark)
    }

    @Test fun aiKeyAndModelAreSaved() {
        settings()
        rule.onNodeWithText("AI 问答").performClick()
        rule.onNodeWithText("DeepSeek API key").performClick()
        // The key is typed with spaces around it; it is stored trimmed and shown only by its last
        // four characters.
        rule.onNode(hasSetTextAction()).performTextInput(" sk-test-1234 ")
        rule.onNodeWithText("保存").performClick()
        assertEquals("sk-test-1234", store.aiKey)
        rule.onNodeWithText("…1234").assertExists()
        rule.onNodeWithText("模型").performClick()
        rule.onNodeWithText("推理").performClick()
        // Picking the reasoning option stores the matching model name, and the settings page shows
        // it after going back.
        assertEquals("deepseek-reasoner", store.aiModel)
        back()
        rule.onNodeWithText("推理").assertExists()
    }

    @Test fun nightLockTurnsOn() {
        settings()
        rule.onNodeWithText("拦截规则").performClick()
        rule.onNodeWithText("夜间禁用").performClick()
        assertTrue(store.nightLock)
        back()
        rule.onNodeWithText("夜间已启用").assertExists()
    }

    @Test fun permissionPageOpensTheMissingOneAndAboutReads() {
        settings()
        // One item is pending because accessibility is the only permission passed as false.
        rule.onNodeWithText("1 项待开").assertExists()
        rule.onNodeWithText("权限").performScrollTo().performClick()
        rule.onNodeWithText("无障碍服务").performClick()
        assertTrue(fixedAccessibility)
        back()
        rule.onNodeWithText("关于").performScrollTo().performClick()
        rule.onNodeWithText("这个 app 不让你少玩手机").assertExists()
    }

    @Test fun recordsAreExportedThenCleared() {
        store.logAlt("看书", "第三章", System.currentTimeMillis())
        store.issuePass("com.example.video", 1, null, "回个消息", 5, System.currentTimeMillis())
        store.closePass("com.example.video", "DONE")
        settings()
        rule.onNodeWithText("数据").performScrollTo().performClick()

        rule.onNodeWithText("导出记录").performClick()
        val shadow = shadowOf(rule.activity)
        // Export asks for a document to create; the test answers with a uri whose output stream it
        // registers first.
        val asked = shadow.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.action)
        val uri = Uri.parse("content://docs/records.json")
        val out = ByteArrayOutputStream()
        shadowOf(rule.activity.contentResolver).registerOutputStream(uri, out)
        // The result is delivered on the UI thread, as the activity would receive it.
        rule.runOnUiThread { shadow.receiveResult(asked, Activity.RESULT_OK, Intent().setData(uri)) }
        // Writing happens off the test thread, so this waits until bytes arrive.
        rule.waitUntil(5_000) { out.size() > 0 }
        val json = JSONObject(out.toString())
        // The export holds the one alternative logged and the one closed pass.
        assertEquals(1, json.getJSONArray("altLog").length())
        assertEquals(1, json.getJSONArray("history").length())

        rule.onNodeWithText("清空记录").performClick()
        // The second tap confirms the clear.
        rule.onNodeWithText("清空").performClick()
        assertEquals(0, store.recordCount())
        // Clearing calls onChanged once; exporting does not call it.
        assertEquals(1, changed)
    }
}
