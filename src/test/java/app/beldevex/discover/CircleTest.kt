package app.beldevex.discover

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import app.beldevex.circle.CircleDetailScreen
import app.beldevex.circle.CircleScreen
import app.beldevex.circle.Moment
import app.beldevex.data.Store
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CircleTest {
    @get:Rule val rule = createComposeRule()
    private val store = Store(ApplicationProvider.getApplicationContext())

    /** Today: one 看书 and one closed pass; yesterday: one under the old name 看两页书. */
    private fun seed() {
        val today = store.dayStartOf(0) + 1_000
        store.logAlt("看书", "第三章", today)
        store.logAlt("看两页书", "序言", store.dayStartOf(1) + 3_600_000)
        store.issuePass("com.example.video", 1, null, "回个消息", 5, today)
        store.closePass("com.example.video", "DONE", 300_000)
    }

    @Test fun discoverOpensCircleThenAMomentsDetail() {
        seed()
        var circle by mutableStateOf(false)
        var moment by mutableStateOf<Moment?>(null)
        // Wired as MainActivity wires the DISCOVER tab, Sub.CIRCLE and Sub.CircleMoment.
        rule.setContent {
            val m = moment
            when {
                m != null -> CircleDetailScreen(store, m, 0, onBack = { moment = null })
                circle -> CircleScreen(store, 0, onOpenMoment = { moment = it }, onBack = { circle = false })
                else -> DiscoverScreen(store, 0, onCircle = { circle = true }, onCircleSearch = {}, onWatched = {}, onDo = {})
            }
        }
        // today's day card, the 看书 card and the app card
        rule.onNodeWithText("今天更新了 3 条").assertExists()
        rule.onNodeWithText("行动圈").performClick()
        // both names count as one action
        rule.onNodeWithText("今天做了 1 次，累计 2 次。近七天 2 次。").performClick()
        rule.onNodeWithText("序言").assertExists()
        rule.onNodeWithText("第三章").assertExists()
        // the first of the 14 cells is 13 days back
        rule.onNodeWithText("13 天前").assertExists()
    }

    @Test fun circleSearchKeepsOnlyMatchingMoments() {
        seed()
        // Sub.CIRCLE_SEARCH opens the circle with the search bar up.
        rule.setContent { CircleScreen(store, 0, onOpenMoment = {}, onBack = {}, openSearch = true) }
        rule.onNode(hasSetTextAction()).performTextInput("看书")
        rule.onNodeWithText("今天做了 1 次", substring = true).assertExists()
        rule.onNodeWithText("废了么").assertDoesNotExist()
        rule.onNode(hasSetTextAction()).performTextReplacement("潜水")
        rule.onNodeWithText("没找到「潜水」").assertExists()
    }
}
