/*
 * Robolectric Compose tests for ActionActivity's practice runners. Each test opens one action,
 * drives its controls, then checks what the store counts or records and the last line in the
 * action's chat. rule.mainClock advances timed steps and animations. The last test also idles the
 * main looper, because the activity finishes on a looper delay. launch keeps every scenario so the
 * @After hook closes them all.
 */
package app.beldevex.alt

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.beldevex.BeldevexApp
import app.beldevex.log.Chats
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ActionActivityTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<BeldevexApp>()
    private val store = app.store

    private val scenarios = mutableListOf<ActivityScenario<ActionActivity>>()

    // an open runner keeps its animations going into the next test
    @After fun closeAll() = scenarios.forEach { it.close() }

    /**
     * onActivity runs synchronously, so a is set before it is returned.
     */
    private fun launch(i: Intent): ActionActivity {
        lateinit var a: ActionActivity
        ActivityScenario.launch<ActionActivity>(i).also { scenarios += it }.onActivity { a = it }
        return a
    }

    /** Opened the way ActionDetail's 练习 opens it. */
    private fun practise(label: String) = launch(ActionActivity.intent(app, label))

    /** What the action's chat shows last: the line this run logged. */
    private fun lastChatLine(label: String) = Chats.actLines(store, label).last().text

    @Test fun waterIsLoggedOnceTheCupIsEmpty() {
        val a = practise("喝水一杯")
        rule.onNodeWithText("今天第 1 杯").assertExists()
        rule.onNodeWithText("喝完了").performClick()
        // The finish comes after a short delay, so the clock is moved 1 s on before the check.
        rule.mainClock.advanceTimeBy(1_000)
        assertTrue(a.isFinishing)
        assertEquals(1, store.altCountToday("喝水一杯"))
        assertEquals("做完了", lastChatLine("喝水一杯"))
    }

    @Test fun breathingUnlocksDoneAfterItsThreeRounds() {
        val a = practise("深呼吸 3 次")
        rule.onNodeWithText("做完了").assertIsNotEnabled()
        // 36 500 ms of clock time reaches the third round, and only then does the done button
        // enable.
        rule.mainClock.advanceTimeBy(36_500)
        rule.onNodeWithText("第 3 / 3 轮").assertExists()
        rule.onNodeWithText("做完了").assertIsEnabled().performClick()
        assertTrue(a.isFinishing)
        assertEquals(1, store.altCountToday("深呼吸 3 次"))
    }

    @Test fun schulteLogsItsTimeAndMistakes() {
        practise("舒尔特方格")
        rule.onNodeWithText("练完了").assertIsNotEnabled()
        // Tapping 2 before 1 counts as a miss; the clean run of 1 to 25 that follows leaves the
        // summary at exactly one mistake.
        rule.onNode(hasText("2") and hasClickAction()).performClick()
        for (n in 1..25) rule.onNode(hasText("$n") and hasClickAction()).performClick()
        rule.onNodeWithText("25 格 · 点错 1 次").assertExists()
        rule.onNodeWithText("练完了").performClick()
        val line = lastChatLine("舒尔特方格")
        // Only the time varies, so it is matched as digits with one decimal place.
        assertTrue(line, Regex("""25 格 · 用时 \d+\.\d 秒 · 点错 1 次""").matches(line))
    }

    @Test fun moodNoteIsSavedAsMoodsSplitReadsIt() {
        val a = practise("记录此刻心情")
        rule.onNodeWithText("累").performClick()
        // The note box is the only node that accepts text.
        rule.onNode(hasSetTextAction()).performTextInput("加班到十点")
        rule.onNodeWithText("记下了").performClick()
        assertTrue(a.isFinishing)
        assertEquals("累｜加班到十点", lastChatLine("记录此刻心情"))
        // The saved note joins mood and text with a full-width bar, and Moods.split must give both
        // back.
        val (mood, text) = Moods.split(store.altLogs().last().note)
        assertEquals("累" to "加班到十点", mood?.label to text)
    }

    @Test fun fromTheGateItSettlesAsAnAlternativeAndFlashesTheBlock() {
        // As GateActivity.pursue starts it: label, package and round, not standalone.
        val a = launch(Intent(app, ActionActivity::class.java).putExtra(ActionActivity.EXTRA_LABEL, "喝水一杯")
            .putExtra(ActionActivity.EXTRA_PKG, "com.example.video").putExtra(ActionActivity.EXTRA_ROUND, 2))
        rule.onNodeWithText("喝完了").performClick()
        rule.mainClock.advanceTimeBy(1_000)
        val ab = store.abandons().single()
        assertEquals(listOf("com.example.video", 2, "喝水一杯", "ALTERNATIVE"), listOf(ab.packageName, ab.round, ab.reason, ab.kind))
        rule.onNodeWithText("今天挡下第 1 次").assertExists()
        // After 1 s the block count is on screen and the activity is still open.
        assertFalse(a.isFinishing)
        // This advances the looper rather than the compose clock, so the delayed finish runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_100))
        assertTrue(a.isFinishing)
    }
}
