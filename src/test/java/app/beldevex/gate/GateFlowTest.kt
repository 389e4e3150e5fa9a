/*
 * Drives the gate end to end under Robolectric: a connected accessibility service sees a window
 * event for a watched package and starts GateActivity, whose Compose UI takes a reason and a
 * duration and issues a pass in the store. The tests share the application's store, and they
 * record the service and every GateActivity controller they build so tearDown can end them.
 * connect must run before window, because it sets the watched set and connects the service.
 * nextStarted pops the next intent the shadow application recorded, so each call consumes one
 * started activity, in order.
 */
package app.beldevex.gate

import android.content.Intent
import android.view.accessibility.AccessibilityEvent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import app.beldevex.BeldevexApp
import app.beldevex.alt.ActionActivity
import app.beldevex.alt.AltActions
import app.beldevex.data.Hand
import app.beldevex.data.StatsCalc
import app.beldevex.log.Chats
import app.beldevex.service.GateAccessibilityService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class GateFlowTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Taken from the application context, so the store below is the one the service and
     * GateActivity write to.
     */
    private val app = ApplicationProvider.getApplicationContext<BeldevexApp>()
    private val store = app.store
    private val pkg = "com.example.video"
    private val reason = "回一下同事的消息就出来"

    /**
     * Set by connect; tearDown destroys the service only when it was set.
     */
    private var service: GateAccessibilityService? = null
    /**
     * openGate adds every gate it builds, so tearDown can end the ones a test left open.
     */
    private val gates = mutableListOf<ActivityController<GateActivity>>()

    // the service and gates end with the test, so the next test starts with the service off
    @After fun tearDown() {
        // runCatching lets tearDown go on past a controller whose lifecycle was already ended, as
        // gate1 is in the first test.
        gates.forEach { runCatching { it.pause().stop().destroy() } }
        service?.onDestroy()
    }

    /** The service as the system runs it: created, then connected. */
    private fun connect(): GateAccessibilityService {
        store.setWatched(setOf(pkg))
        // setupService creates the service; onServiceConnected is protected on
        // AccessibilityService, so it is called by reflection to finish the start the system would
        // do.
        val svc = Robolectric.setupService(GateAccessibilityService::class.java)
        GateAccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
            .apply { isAccessible = true }.invoke(svc)
        service = svc
        return svc
    }

    /**
     * Sends the event the system raises when an activity of package p comes to the front.
     */
    private fun window(svc: GateAccessibilityService, p: String) =
        svc.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
            packageName = p; className = "$p.MainActivity"
        })

    private fun nextStarted(): Intent = shadowOf(app).nextStartedActivity

    private fun openGate(i: Intent): ActivityController<GateActivity> {
        // Fails here, with a clear message, if the popped intent is not for GateActivity.
        assertEquals(GateActivity::class.java.name, i.component?.className)
        return Robolectric.buildActivity(GateActivity::class.java, i).setup().also { gates += it }
    }

    @Test fun windowEventOpensGate_reasonIssuesPass_expiryAsksAgain_updateTakesNewRound() {
        val svc = connect()
        assertTrue(Hand.alive())
        window(svc, pkg)
        val first = nextStarted()
        assertEquals(pkg, first.getStringExtra(GateActivity.EXTRA_PKG))
        // The default 0 makes a missing round extra fail the check instead of passing silently.
        assertEquals(1, first.getIntExtra(GateActivity.EXTRA_ROUND, 0))

        val gate1 = openGate(first)
        compose.onNode(hasSetTextAction()).performTextInput(reason)
        compose.onNodeWithText("5 分钟").performScrollTo().performClick()
        compose.mainClock.advanceTimeBy(13_000)   // 2 s judge pause, 10 s wait after a valid reason
        compose.onNodeWithText("确认，进去").performScrollTo().performClick()
        // The !! fails the test if no pass was issued for the package.
        val pass = store.activePass(pkg)!!
        assertEquals(5, pass.declaredMinutes)
        assertEquals(reason, pass.purposeText)
        assertEquals(1, store.todayStats().passCount)
        gate1.pause().stop().destroy()

        // Back in the app; at the pass's expiry the gate asks again, as round 2.
        window(svc, pkg)
        // Calls the expiry check directly at the pass's expiry time instead of waiting on a timer.
        app.gateKeeper!!.onExpiryCheck(pkg, pass.expiresAt)
        val second = nextStarted()
        assertEquals(2, second.getIntExtra(GateActivity.EXTRA_ROUND, 0))
        val gate2 = openGate(second)
        compose.onNodeWithText("5 分钟到了").assertExists()
        compose.onNodeWithText(reason).assertExists()

        // Over 30 minutes later a new session starts while the round-2 gate is still open:
        // the open gate takes round 1 instead of a second gate opening.
        app.gateKeeper!!.onForeground(pkg, pass.expiresAt + 31 * 60_000L)
        val update = nextStarted()
        assertEquals(1, update.getIntExtra(GateActivity.EXTRA_ROUND, 0))
        // Delivers the round-1 intent to the still-open gate2, so the same activity must redraw
        // from the round-2 prompt to the round-1 question.
        gate2.newIntent(update)
        compose.onNodeWithText("做什么？", substring = true).assertExists()
        compose.onNodeWithText("5 分钟到了").assertDoesNotExist()

        // The closed pass is in the app's chat and in the stats.
        val line = Chats.appLines(store, pkg).first { it.mine }
        assertEquals(reason, line.text)
        assertEquals("申报 5 分钟", line.note)
        assertEquals(1, StatsCalc.range(store, 1).pass)
    }

    @Test fun tooShortReasonIsRejectedWithItsMessage() {
        val svc = connect()
        window(svc, pkg)
        openGate(nextStarted())
        compose.onNode(hasSetTextAction()).performTextInput("刷")
        compose.mainClock.advanceTimeBy(13_000)
        // A one-character reason shows how many more characters are needed, leaves the confirm
        // button disabled and issues no pass.
        compose.onNodeWithText("再写 3 个字").assertExists()
        compose.onNodeWithText("确认，进去").assertIsNotEnabled()
        assertNull(store.activePass(pkg))
    }

    @Test fun shuffledAlternativeOpensActionActivity() {
        val svc = connect()
        window(svc, pkg)
        openGate(nextStarted())
        // The first pick before shuffling; after the shuffle button, the chosen label must differ
        // from it.
        val firstPick = AltRecommend.pick(store, 3).first()
        compose.onNodeWithText("换一个").performClick()
        compose.onNodeWithText("去做").performClick()
        val i = nextStarted()
        assertEquals(ActionActivity::class.java.name, i.component?.className)
        val label = i.getStringExtra("extra_label")!!
        assertNotEquals(firstPick, label)
        // The label passed to ActionActivity must resolve to a known action, built-in or custom.
        assertTrue(AltActions.resolve(label, store.customActions()) != null)
        assertEquals(pkg, i.getStringExtra(GateActivity.EXTRA_PKG))
        // Choosing an alternative issues no pass for the package.
        assertNull(store.activePass(pkg))
    }
}
