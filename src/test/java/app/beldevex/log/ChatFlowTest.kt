/*
 * Checks the chat screens inside MainActivity: the assistant chat streams a reply from a local AI
 * stub and stores it, an app's chat shows its passes and rejections, and Proactive posts an
 * evening message at most once a day. One stub HTTP server serves the whole class, and each AI
 * test points store.aiBase at its port and sets a key. Whatever the store holds before launch is
 * what the screens show.
 */
package app.beldevex.log

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.beldevex.BeldevexApp
import app.beldevex.MainActivity
import com.sun.net.httpserver.HttpServer
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import app.beldevex.data.Hud
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AiStub

@RunWith(RobolectricTestRunner::class)
class ChatFlowTest {
    @get:Rule val compose = createEmptyComposeRule()

    companion object {
        private lateinit var stub: HttpServer
        // Started once for the class; stop(0) in down closes it without waiting.
        @BeforeClass @JvmStatic fun up() { stub = AiStub.start() }
        @AfterClass @JvmStatic fun down() { stub.stop(0) }
    }

    // a finished reply leaves the HUD's result card for when the app goes away: clear it for the next test
    @After fun tearDown() { Hud.selfVisible(true) }

    private val store = ApplicationProvider.getApplicationContext<BeldevexApp>().store
    /**
     * JUnit builds a new instance for each test, so each test gets its own now.
     */
    private val now = System.currentTimeMillis()

    @Test fun assistantChatStreamsAReplyThenSavesIt() {
        store.aiKey = "test-key"
        store.aiBase = "http://127.0.0.1:${stub.address.port}"
        // Seeds one AI line a minute back; sending adds the user's line and the reply, so the chat
        // is done at three lines.
        store.addSay(Chats.ASSISTANT_KEY, "晚上好", now - 60_000, ai = true)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText(Chats.ASSISTANT).performClick()
            compose.onNodeWithText("深度思考").performClick()
            compose.onNode(hasSetTextAction()).performTextInput("今晚怎么安排，要早睡")
            compose.onNodeWithText("发送").performClick()
            compose.waitUntil(10_000) { store.says(Chats.ASSISTANT_KEY).size == 3 }
            val reply = store.says(Chats.ASSISTANT_KEY).last()
            assertTrue(reply.ai)
            // The exact text is what the stub builds from the sent message.
            assertEquals("你说的是「今晚怎么安排，要早睡」。\n\n拆开看：\n1. 今晚怎么安排\n2. 要早睡", reply.text)
            assertTrue(reply.think.isNotEmpty())
            compose.waitForIdle()
            // the reply renders as Markdown: its list items stand as their own lines
            compose.onNodeWithText("今晚怎么安排").assertExists()
            // the sent message, the reply's first line and its second item
            assertEquals(3, compose.onAllNodesWithText("要早睡", substring = true).fetchSemanticsNodes().size)
        }
    }

    @Test fun appChatShowsItsRecord() {
        val pkg = "com.example.video"
        // A pass issued ten minutes back with 5 declared minutes, closed with EXIT, then a
        // rejection five minutes back with reason BLACKLIST; the chat shows the pass's reason and
        // minutes, the rejected words and a label for BLACKLIST.
        store.issuePass(pkg, 1, null, "回同事的消息", 5, now - 600_000)
        store.closePass(pkg, "EXIT", 90_000)
        store.addReject(pkg, "看看", "BLACKLIST", now - 300_000)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText(pkg).performClick()
            compose.onNodeWithText("回同事的消息").assertExists()
            compose.onNodeWithText("申报 5 分钟").assertExists()
            compose.onNodeWithText("「看看」这句不行").assertExists()
            compose.onNodeWithText("敷衍词（看看 / 随便 / 刷两下）").assertExists()
        }
    }

    @Test fun eveningMessageOnceADayAfterEight() {
        store.aiKey = "test-key"
        store.aiBase = "http://127.0.0.1:${stub.address.port}"
        store.logAlt("喝水", "", now)
        // Gives today's time at hour h, minute 5.
        val at = { h: Int -> Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, h); set(Calendar.MINUTE, 5) }.timeInMillis }
        // At 19:05 nothing is sent; at 21:05 one message is; at 22:05 the same day nothing more,
        // so exactly one AI line is stored.
        assertFalse(runBlocking { Proactive.maybe(store, at(19)) })
        assertTrue(runBlocking { Proactive.maybe(store, at(21)) })
        assertFalse(runBlocking { Proactive.maybe(store, at(22)) })
        assertEquals(1, store.says(Chats.ASSISTANT_KEY).count { it.ai })
    }
}
