/*
 * Robolectric tests cover the agent's tool loop, its error messages, Ai.ask, and the card fence
 * format. One AiStub server serves the whole class. The run helper drives Agent.run with
 * read_usage and web_search enabled and collects every event of the flow into a list. The user
 * sentence in each test decides which tool calls the stub answers with.
 */
package app.beldevex.data

import androidx.test.core.app.ApplicationProvider
import app.beldevex.BeldevexApp
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AiStub

@RunWith(RobolectricTestRunner::class)
class AiTest {
    /**
     * The stub starts once for the class and stops after the last test.
     */
    companion object {
        private lateinit var stub: HttpServer
        @BeforeClass @JvmStatic fun up() { stub = AiStub.start() }
        @AfterClass @JvmStatic fun down() { stub.stop(0) }
    }

    private val store = ApplicationProvider.getApplicationContext<BeldevexApp>().store
    /**
     * base is a getter because the port is known only after up() has started the stub.
     */
    private val base get() = "http://127.0.0.1:${stub.address.port}"

    /**
     * exec answers each tool call; by default it returns an empty result.
     */
    private fun run(user: String, exec: suspend (String, org.json.JSONObject) -> String = { _, _ -> "" }) = runBlocking {
        Agent.run("k", "deepseek-chat", "", listOf(Ai.Turn("user", user)),
            Agent.tools(listOf("read_usage", "web_search")), exec).toList()
    }

    @Test fun toolLoopRunsCallsInOrderAndFeedsResultsBack() {
        store.aiBase = base
        val ran = mutableListOf<String>()
        // exec records each tool name and returns name:query; read_usage carries no query, so
        // optString gives an empty string.
        val evs = run("先 read_usage 再 web_search 番茄") { name, args -> ran += name; "$name:${args.optString("query")}" }
        assertEquals(listOf("read_usage", "web_search"), ran)
        assertEquals(listOf("翻了翻记录", "上网查「番茄」"), evs.filterIsInstance<Agent.Ev.Stage>().map { it.text })
        // The two tool results come back in the streamed deltas, joined by a blank line.
        assertEquals("read_usage:\n\nweb_search:番茄", evs.filterIsInstance<Agent.Ev.Delta>().joinToString("") { it.text })
    }

    @Test fun failuresBecomeOneHumanSentence() {
        // The /gone path makes the stub answer 404, which surfaces as an IllegalStateException
        // with the status in its message.
        store.aiBase = "$base/gone"
        assertEquals("AI 没回上来（404）", assertThrows(IllegalStateException::class.java) { run("你好") }.message)
        store.aiBase = base
        val e = assertThrows(IllegalStateException::class.java) {
            // An empty key fails with its own message.
            runBlocking { Agent.run("", "m", "", listOf(Ai.Turn("user", "你好")), Agent.tools(emptyList()), { _, _ -> "" }).toList() }
        }
        assertEquals("还没填 API key", e.message)
        // ask() reads the non-stream answer; the stand-in keeps to the length the prompt asks for
        assertEquals("今天被拦了 3 次。", runBlocking { Ai.ask("k", "deepseek-chat", "不超过 40 个字，没什么可说的就只回一个减号", "今天被拦了 3 次。", 120, "t") })
    }

    @Test fun cardFenceParsesAndRoundTrips() {
        val card = Card("明早的安排", rows = listOf(Card.Row("7:00", "起床", "别赖床")), table = listOf(listOf("店", "价")),
            note = "先做第一件", tone = Card.Tone.WARN, actions = listOf(Card.Act("打开", "url", "https://example.com")))
        // A card fenced between two texts parses back into three parts, and the middle part equals
        // the card.
        assertEquals(
            listOf(Card.Part.Text("先说结论。"), Card.Part.Pic(card), Card.Part.Text("就这样。")),
            Card.parts("先说结论。\n\n" + Card.fence(card) + "\n\n就这样。"),
        )
        // A card with no tone set serializes and parses back with the INFO tone.
        assertEquals(Card.Tone.INFO, Card.parse(Card.json(Card("x")))!!.tone)
        // These are the short forms: a row as label：value, a table row as cells split by a pipe,
        // and an action as a bare string that becomes a say action repeating its text.
        val short = Card.parse("""{"title":"t","rows":["价：12 元"],"table":["店|价"],"actions":["再来一份"]}""")!!
        assertEquals(listOf(Card.Row("价", "12 元")), short.rows)
        assertEquals(listOf(listOf("店", "价")), short.table)
        assertEquals(listOf(Card.Act("再来一份", "say", "再来一份")), short.actions)
        // A fence with invalid JSON is kept as a Bad part holding the raw text.
        assertEquals(listOf(Card.Part.Bad("{oops")), Card.parts("```card\n{oops\n```"))
        // an unclosed fence drops the rest
        assertEquals(listOf(Card.Part.Text("前面")), Card.parts("前面\n```card\n{\"title\":\"x\"}"))
        // textOf turns a fence into plain text that starts with the card's title.
        assertTrue(Card.textOf(Card.fence(card)).startsWith("明早的安排"))
    }
}
