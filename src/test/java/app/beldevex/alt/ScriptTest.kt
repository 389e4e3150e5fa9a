/*
 * Robolectric tests run actions end to end: actions are built in MainActivity's editor or saved
 * straight to the store, run in ActionActivity, and then checked through what lands in the store
 * and the chat log. Steps that use the AI talk to a local HTTP server, either AiStub or FakeAi,
 * and store.aiBase is pointed at that server before any activity starts. The top-level field and
 * tap helpers are extensions on ComposeTestRule. tap clicks through the semantics action, so it
 * also reaches nodes that are not scrolled into view.
 */
package app.beldevex.alt

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.beldevex.BeldevexApp
import app.beldevex.MainActivity
import app.beldevex.data.CustomAction
import app.beldevex.data.FakeAi
import app.beldevex.data.Script
import app.beldevex.data.ScriptStep
import app.beldevex.log.Chats
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.AiStub

/** The page's [i]th text field (the editor's: 0 the AI sentence, 1 the name, 2 why). */
fun ComposeTestRule.field(i: Int): SemanticsNodeInteraction = onAllNodes(hasSetTextAction())[i]

/** Clicks the clickable node showing [text], wherever the page has scrolled it. */
fun ComposeTestRule.tap(text: String) =
    onNode(hasText(text) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)

/**
 * The fixed screen qualifier gives every test the same phone-sized layout instead of Robolectric's
 * default display.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ScriptTest {
    // An empty compose rule launches no activity; each test starts its own with ActivityScenario,
    // and the rule finds whatever Compose content that activity shows.
    @get:Rule val rule = createEmptyComposeRule()
    // The application and its store outlive both scenarios in a test, so the runner can read what
    // the editor saved.
    private val app = ApplicationProvider.getApplicationContext<BeldevexApp>()
    private val store = app.store

    /** MainActivity's DO tab → 新的行动, as a user reaches the editor. */
    private fun openEditor() {
        rule.onNodeWithText("以后再说").performClick()
        rule.tap("做什么")
        // Index 0 is used because 新的行动 can match more than one node, and onNodeWithText would fail
        // on that.
        rule.onAllNodesWithText("新的行动")[0].performClick()
    }

    @Test fun newActionWithTwoStepsIsSavedAndRunsIntoTheLog() {
        // use closes the scenario, so the save has run and the activity is gone before the store
        // is read below.
        ActivityScenario.launch(MainActivity::class.java).use {
            openEditor()
            rule.field(1).performTextInput("数三下再打勾")
            // Each step is added by tapping 加一步 and then an atom; the steps are saved in tap
            // order, so the ids read count and then checklist.
            rule.tap("加一步"); rule.tap("数数")
            rule.tap("加一步"); rule.tap("打勾")
            rule.tap("保存")
            rule.waitForIdle()
        }
        assertTrue(store.customActions().any { it.label == "数三下再打勾" })
        assertEquals(listOf("count", "checklist"), store.scriptOf("数三下再打勾")!!.steps.map { it.id })

        // ActionActivity.intent builds the launch for the saved label, and the runner opens on
        // step 1 of 2.
        ActivityScenario.launch<ActionActivity>(ActionActivity.intent(app, "数三下再打勾")).use {
            rule.onNodeWithText("第 1 / 2 步 · 数数").assertExists()
            // Three taps of 再加一个 make the count 3, which is later logged as 3 次.
            repeat(3) { rule.tap("再加一个") }
            rule.tap("做完了")
            rule.tap("第一件事"); rule.tap("第二件事"); rule.tap("都做完了")
            rule.waitForIdle()
        }
        // Chats.actLines reads the action's lines from the store; the last line is expected to
        // hold the count step's result.
        assertEquals("3 次", Chats.actLines(store, "数三下再打勾").last().text)
    }

    @Test fun aiDraftFromTheStubFillsTheEditor() {
        // AiStub listens on a local port, and the finally block stops it even when an assertion
        // fails.
        val stub = AiStub.start()
        try {
            store.aiKey = "test-key"
            store.aiBase = "http://127.0.0.1:${stub.address.port}"
            ActivityScenario.launch(MainActivity::class.java).use {
                openEditor()
                rule.field(0).performTextInput("睡前读十分钟书再休息")
                rule.tap("AI 起草")
                // This waits up to 10 s for the drafted step list, because the draft arrives over
                // HTTP.
                rule.waitUntil(10_000) { rule.onAllNodesWithText("1. 计时").fetchSemanticsNodes().isNotEmpty() }
                rule.field(1).assert(hasText("睡前读十分钟书再休息"))    // the name
                rule.tap("保存")
                rule.waitForIdle()
            }
            // single() also asserts that the draft held exactly one step.
            assertEquals("timer", store.scriptOf("睡前读十分钟书再休息")!!.steps.single().id)
        } finally { stub.stop(0) }
    }

    @Test fun aiDraftWithAnUnknownStepRecordsAGap() {
        // The canned reply uses a step id, dance, that the app has no atom for.
        val ai = FakeAi { _, _ -> """{"label":"跳一段舞","group":"身体","steps":[{"id":"dance"}]}""" }
        try {
            ai.pointAt(store)
            ActivityScenario.launch(MainActivity::class.java).use {
                openEditor()
                rule.field(0).performTextInput("跳一段广场舞")
                rule.tap("AI 起草")
                // The wait is on the store and not the UI, because the gap is written to the
                // store.
                rule.waitUntil(10_000) { store.gaps().isNotEmpty() }
            }
            // gaps() yields pairs; first holds the typed sentence together with the position and
            // id of the unknown step.
            assertEquals("跳一段广场舞 → 第 1 步用了不存在的原子「dance」", store.gaps().single().first)
        } finally { ai.server.stop(0) }
    }

    /** read → quiz on what was read → note the AI judges: the quiz gets the passage, the log gets no passage. */
    @Test fun quizAsksAboutTheReadingAndTheNoteIsJudged() {
        // The reply depends on the user text: the quiz request, which contains 问题|答案, gets one
        // question|answer row; a note ending in 嗯 is rejected with a reason; anything else passes.
        val ai = FakeAi { _, user ->
            when {
                "问题|答案" in user -> "小猫在哪|门口"
                user.endsWith("嗯") -> "NO|再具体一点"
                else -> "OK"
            }
        }
        try {
            ai.pointAt(store)
            store.addCustomAction(CustomAction("读后答题"))
            // The read → quiz → judged note script is saved directly. src = prev makes the quiz
            // use the read step's text, and count 1 with pass 1 leads to the logged score 答对 1/1.
            store.saveScript(Script("读后答题", steps = listOf(
                ScriptStep("read", text = "小猫在门口晒太阳", src = "self"),
                ScriptStep("quiz", src = "prev", count = 1, pass = 1),
                ScriptStep("note", text = "学到了什么", judge = true),
            )))
            ActivityScenario.launch<ActionActivity>(ActionActivity.intent(app, "读后答题")).use {
                rule.tap("读完了")
                rule.waitUntil(10_000) { rule.onAllNodesWithText("小猫在哪").fetchSemanticsNodes().isNotEmpty() }
                rule.tap("看答案"); rule.tap("答对了"); rule.tap("做完了")
                rule.field(0).performTextInput("嗯")
                rule.tap("写好了")
                // The rejection shows the reason with a fixed tail appended, and the field's text
                // is then replaced rather than added to.
                rule.waitUntil(10_000) { rule.onAllNodesWithText("再具体一点，别写成一个字或一句套话").fetchSemanticsNodes().isNotEmpty() }
                rule.onNode(hasSetTextAction()).performTextReplacement("今天学会了煮面")
                rule.tap("写好了")
                rule.waitUntil(10_000) { store.altLogs().any { it.action == "读后答题" } }
            }
            // The first request recorded is the quiz request, and it must carry the passage after
            // 材料：; the assertion message prints the whole request if it fails.
            assertTrue(ai.asked.first(), "材料：\n小猫在门口晒太阳" in ai.asked.first())
            // The logged note joins the quiz score and the accepted note with a full-width
            // semicolon and leaves out the passage.
            assertEquals("答对 1/1；今天学会了煮面", store.altLogs().last().note)
        } finally { ai.server.stop(0) }
    }
}
