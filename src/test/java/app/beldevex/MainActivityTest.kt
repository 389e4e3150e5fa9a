/*
 * Robolectric Compose tests for MainActivity. The first walks through the tabs, their pages and
 * the back stack, down to the activity finishing. The second opens the suggest screen from intent
 * extras. Each test dismisses the permission reminder first, because it appears at launch and
 * covers the screen.
 */
package app.beldevex

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * An empty rule is used because ActivityScenario launches the activity itself.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Requiring a click action picks the tab itself rather than the same label shown elsewhere on
     * screen.
     */
    private fun tab(label: String) = compose.onNode(hasText(label) and hasClickAction()).performClick()

    private fun back(s: ActivityScenario<MainActivity>) {
        // Sends back through the dispatcher, the same path as system back, then waits for
        // recomposition.
        s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    @Test fun tabsAndBackStackLeadHomeAndOut() {
        ActivityScenario.launch(MainActivity::class.java).use { s ->
            // the permission reminder lists what is off; dismissed, it stays away for this activity
            compose.onNodeWithText("无障碍服务").assertExists()
            compose.onNodeWithText("以后再说").performClick()
            val logRoot = "选要拦的应用"
            compose.onNodeWithText(logRoot).assertExists()
            // from each tab a page, then back to the tab root and on to the LOG root
            for ((label, row) in listOf("做什么" to "标签", "发现" to "行动圈")) {
                tab(label)
                // This row lies below the first screen in that tab, so the list is scrolled to it
                // first.
                if (label == "做什么") compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(row))
                // After the tap the title text is still found, but no clickable node with that
                // text remains, which shows the page replaced the tab root.
                val entry = compose.onNode(hasText(row) and hasClickAction())
                entry.performClick()
                compose.onNodeWithText(row).assertExists()
                entry.assertDoesNotExist()
                back(s)
                entry.assertExists()
                back(s)
                compose.onNodeWithText(logRoot).assertExists()
            }
            tab("我")
            compose.onNodeWithText("设置").performClick()
            compose.onNodeWithText("外观").assertExists()
            // back: the settings page to the ME root, then the LOG root, then out
            back(s)
            compose.onNodeWithText("数据统计").assertExists()
            back(s)
            // The dismissed reminder stays away even after returning to the root.
            compose.onNodeWithText("无障碍服务").assertDoesNotExist()
            compose.onNodeWithText(logRoot).assertExists()
            var finishing = false
            // A third back from the root leaves the app, so the activity must be finishing.
            back(s)
            s.onActivity { finishing = it.isFinishing }
            assertTrue(finishing)
        }
    }

    @Test fun suggestIntentOpensSuggestScreen() {
        val ctx = ApplicationProvider.getApplicationContext<BeldevexApp>()
        // Carries a package and a minute count; the check only matches the start of the sentence,
        // so the exact wording of the rest can change.
        val intent = Intent(ctx, MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_SUGGEST, "com.example.video")
            .putExtra(MainActivity.EXTRA_SUGGEST_MIN, 45)
        ActivityScenario.launch<MainActivity>(intent).use {
            compose.onNodeWithText("以后再说").performClick()
            compose.onNodeWithText("刚才连着用了", substring = true).assertExists()
        }
    }
}
