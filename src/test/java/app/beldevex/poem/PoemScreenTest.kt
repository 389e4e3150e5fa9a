package app.beldevex.poem

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import app.beldevex.data.Store
import app.beldevex.data.poemTimes
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PoemScreenTest {
    @get:Rule val rule = createComposeRule()
    private val store = Store(ApplicationProvider.getApplicationContext())

    /** Presses the hold bar, keeps it down for about [ms] of wall and compose time, releases. */
    private fun hold(ms: Long) {
        rule.onNodeWithText("按住 · 念一遍").performTouchInput { down(center) }
        repeat((ms / 100).toInt()) { Thread.sleep(100); rule.mainClock.advanceTimeBy(100); rule.waitForIdle() }
        rule.onAllNodesWithText("松开 发送").onFirst().performTouchInput { up() }
        rule.waitForIdle()
    }

    @Test fun moveToAnotherPoemAndSaveAReading() {
        var version by mutableIntStateOf(0)
        // Opened from the chat with a title: MainActivity's onOpenPoem then only bumps refreshKey.
        rule.setContent { PoemScreen(store, version, preselected = "静夜思", onBack = {}, onOpenPoem = { version++ }) }
        // plain-language rendering under 译文, the one-liner under 一句
        rule.onNodeWithText("明亮的月光洒在床前", substring = true).assertExists()
        rule.onNodeWithText("二十个字", substring = true).assertExists()
        rule.onNodeWithText("下一篇").performScrollTo().performClick()
        rule.onNodeWithText("登鹳雀楼").assertExists()

        hold(0)
        rule.onNodeWithText("才 0s，念一遍再松手").assertExists()
        assertEquals(0, store.poemTimes("登鹳雀楼"))

        hold(3_300)
        assertEquals(1, store.poemTimes("登鹳雀楼"))
        assertEquals(1, version)
        // the refresh keeps the poem the user moved to
        rule.onNodeWithText("登鹳雀楼").assertExists()
        rule.onNodeWithText("你已经读过 1 遍").assertExists()
    }
}
