/*
 * Robolectric UI tests open MainActivity, reach the DO tab as a user would, act through the
 * Compose semantics tree, and then check the application's store for what each tap saved. Every
 * test starts from the @Before step, which dismisses the start prompt, switches to the 做什么 tab and
 * installs one launchable app for the pickers to list. The helpers let a test wait for rows that
 * load late (waitFor), press system back (back) and scroll the DO list to a row (listed). Because
 * the assertions read the running application's store, each test checks the UI and the saved state
 * together.
 */
package app.beldevex.alt

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import app.beldevex.BeldevexApp
import app.beldevex.installApp
import app.beldevex.MainActivity
import app.beldevex.data.CustomAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The DO tab's pages, opened from MainActivity the way a user does. */
@RunWith(RobolectricTestRunner::class)
class DoTabTest {
    /**
     * The rule launches a real MainActivity for each test, so every test begins at the app's start
     * screen.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * This is a getter and not a stored value, because the activity exists only after the rule has
     * launched it.
     */
    private val store get() = (rule.activity.application as BeldevexApp).store
    private val video = "com.example.video"

    @Before fun openDoTab() {
        // onNodeWithText requires exactly one matching node, so this assumes the 以后再说 prompt is
        // shown once on every fresh launch.
        rule.onNodeWithText("以后再说").performClick()
        rule.onNodeWithText("做什么").performClick()
        // a launchable app for the pickers
        installApp(rule.activity, video, "Video")
    }

    /**
     * This polls for up to 5 s before picker rows are tapped, because those rows are not present
     * as soon as the page opens.
     */
    private fun waitFor(text: String) = rule.waitUntil(5_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Going through the dispatcher on the UI thread runs the same back handlers that a user's back
     * press would reach.
     */
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    /** Whether the DO list, scrolled through, holds a row with [text]. */
    private fun listed(text: String) =
        runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess

    /**
     * groupNames is keyed by the original name 身体, so the rename is stored as a display name over
     * a key that does not change.
     */
    @Test fun groupIsRenamedAndHidden() {
        assertTrue(listed("喝水一杯"))
        assertTrue(listed("标签"))
        rule.onNodeWithText("标签").performClick()
        rule.onNodeWithText("身体").performClick()
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput("动一动")
        // The editor is assumed to hold a single toggleable node, the hide switch; onNode fails if
        // it finds more than one.
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("保存").performClick()
        rule.onNodeWithText("已隐藏", substring = true).assertExists()
        assertEquals("动一动", store.groupNames()["身体"])
        assertTrue("身体" in store.hiddenGroups())
        back()
        // 记录此刻心情 belongs to another group and stays listed, while 喝水一杯 from the hidden group is
        // gone; listed reports a failed scroll as false.
        assertTrue(listed("记录此刻心情"))
        assertFalse(listed("喝水一杯"))
    }

    @Test fun practiseStartsTheRunnerAndAnAppIsLinked() {
        assertTrue(listed("喝水一杯"))
        rule.onNodeWithText("喝水一杯").performClick()
        rule.onNodeWithText("练习").performClick()
        // Robolectric records started intents instead of launching them, and nextStartedActivity
        // pops the earliest one, so the 练习 tap must be the first start in this test.
        val started = shadowOf(rule.activity).nextStartedActivity
        assertEquals(ActionActivity::class.java.name, started.component?.className)
        assertEquals("喝水一杯", started.getStringExtra(ActionActivity.EXTRA_LABEL))
        // the bar's ⋯, the second tap target after the back arrow
        rule.onAllNodes(hasClickAction())[1].performClick()
        rule.onNodeWithText("关联应用").performClick()
        waitFor("Video")
        rule.onNodeWithText("Video").performClick()
        // The linked app is stored under the action's label.
        assertEquals(video, store.actionApp("喝水一杯"))
        rule.onNodeWithText("动作信息").assertExists()
        rule.onNodeWithText("Video").assertExists()
    }

    @Test fun aCustomActionNamedLikeABuiltInIsListedBesideIt() {
        // The new action is written straight to the store, and the tab switch to 记录 and back
        // rebuilds the DO list so it reads the new action.
        store.addCustomAction(CustomAction("看书", "学习"))
        rule.onNodeWithText("记录").performClick()
        rule.onNodeWithText("做什么").performClick()
        assertTrue(listed("看书"))
        // Two 看书 nodes appear: the built-in row and the custom one. A custom action with the same
        // name is listed next to the built-in and does not replace it.
        assertEquals(2, rule.onAllNodesWithText("看书").fetchSemanticsNodes().size)
    }

    @Test fun quietAppIsAddedThroughThePickerAndRemoved() {
        rule.onNodeWithText("免提醒的应用").performClick()
        rule.onNodeWithText("还没有免提醒的应用").assertExists()
        rule.onNodeWithText("添加").performClick()
        waitFor("Video")
        rule.onNodeWithText("Video").performClick()
        // The confirm button's label carries the number of selected apps, here 1.
        rule.onNodeWithText("添加 1 个").performClick()
        assertEquals(setOf(video), store.quietApps())
        waitFor("Video")
        // Removal goes through the same picker in its remove mode: select Video, then confirm 移除 1
        // 个.
        rule.onNodeWithText("移除").performClick()
        rule.onNodeWithText("Video").performClick()
        rule.onNodeWithText("移除 1 个").performClick()
        assertEquals(emptySet<String>(), store.quietApps())
        rule.onNodeWithText("还没有免提醒的应用").assertExists()
    }
}
