/*
 * Seeds three closed passes on different days and checks the totals and per-day bars that the
 * stats screen renders from them.
 */
package app.beldevex.stats

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import app.beldevex.data.Store
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatsScreenTest {
    @get:Rule val rule = createComposeRule()
    private val store = Store(ApplicationProvider.getApplicationContext())

    @Test fun statsAddsUpTheLoggedDays() {
        for ((daysBack, min) in listOf(0 to 10, 1 to 20, 3 to 30)) {
            // Issuing 1 s after the start of day daysBack puts each pass inside that day;
            // closePass then records min minutes.
            store.issuePass("com.example.video", 1, null, "看一下", 5, store.dayStartOf(daysBack) + 1_000)
            store.closePass("com.example.video", "DONE", min * 60_000L)
        }
        // as MainActivity opens Sub.STATS
        rule.setContent { StatsScreen(store, 0, title = "数据统计", onBack = {}) }
        rule.onNodeWithText("数据统计").assertExists()
        rule.onNodeWithText("近七天废了 1h").assertExists()
        // 10 + 20 + 30 = 60 minutes shows as 1h; 60 / 7 ≈ 8.6 is shown as 8 minutes a day.
        rule.onNodeWithText("近七天 1h · 前七天 0 分钟 · 日均 8 分钟").assertExists()
        // one bar label per logged day
        for (label in listOf("10", "20", "30")) rule.onNodeWithText(label).assertExists()
    }
}
