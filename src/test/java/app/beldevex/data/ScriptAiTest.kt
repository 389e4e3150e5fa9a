/*
 * FakeAi is a local HTTP server that the store is pointed at. It answers /search with two fixed
 * hits and every other path with a chat reply built by the reply lambda, and it records the last
 * user message of each chat request in asked. ScriptAiTest runs ScriptAi's lookup, note judging
 * and quiz material against this server and checks both the parsed results and the prompts that
 * were sent. Each test that creates a FakeAi keeps it in ai so the @After step stops its server.
 */
package app.beldevex.data

import androidx.test.core.app.ApplicationProvider
import app.beldevex.BeldevexApp
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A test server in the AI service's place: chat replies come from [reply](system, user); search gives two hits. */
class FakeAi(val reply: (String, String) -> String) {
    /**
     * asked is filled on the server's handler thread and read by the test, so additions are
     * synchronized on the list.
     */
    val asked = mutableListOf<String>()
    /**
     * Port 0 takes a free port, and start() runs during construction, so the server is listening
     * as soon as the FakeAi exists.
     */
    val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val req = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
            val out = if (ex.requestURI.path.endsWith("/search")) JSONObject().put("results", JSONArray()
                .put(JSONObject().put("title", "甲页").put("url", "http://a.example/1").put("summary", "价格 12 元"))
                .put(JSONObject().put("title", "乙页").put("url", "http://a.example/2").put("summary", "产地云南")))
            else {
                val m = req.getJSONArray("messages")
                // The system prompt comes from the first message and the user text from the last,
                // and the two go to reply in that order.
                val sys = m.getJSONObject(0).optString("content")
                val user = m.getJSONObject(m.length() - 1).optString("content")
                synchronized(asked) { asked.add(user) }
                JSONObject().put("choices", JSONArray().put(JSONObject().put("message",
                    JSONObject().put("role", "assistant").put("content", reply(sys, user)))))
            }
            val b = out.toString().toByteArray()
            // The content length is the byte count of the UTF-8 body, which differs from the
            // character count once the text holds Chinese.
            ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) }
        }
        start()
    }
    /**
     * pointAt sets a non-empty key and this server's base URL.
     */
    fun pointAt(store: Store) { store.aiKey = "test-key"; store.aiBase = "http://127.0.0.1:${server.address.port}" }
}

@RunWith(RobolectricTestRunner::class)
class ScriptAiTest {
    private val store = ApplicationProvider.getApplicationContext<BeldevexApp>().store
    private var ai: FakeAi? = null
    /**
     * The safe call means tests that never create a FakeAi have nothing to stop.
     */
    @After fun down() { ai?.server?.stop(0) }

    @Test fun lookupKeepsFieldRowsAndDropsNotFound() {
        // The rows come in mixed shapes: a bullet with a bold field, a full-width bar, and a
        // source written as [1] or s2. The 重量|无 row and the closing sentence are dropped, which
        // leaves two rows with sources 1 and 2.
        ai = FakeAi { _, _ -> "- **价格**|12 元|[1]\n• 产地｜云南｜s2\n重量|无|1\n材料里就这些" }.also { it.pointAt(store) }
        val step = ScriptStep("lookup", text = "云南咖啡 价格", count = 2, items = listOf("价格", "产地", "重量"))
        // The cast asserts an Ok result; a Fail would throw ClassCastException.
        val r = runBlocking { ScriptAi.lookup(store, "查咖啡", step) } as ScriptAi.Looked.Ok
        assertEquals(listOf(ScriptAi.LookupRow("价格", "12 元", 1), ScriptAi.LookupRow("产地", "云南", 2)), r.rows)
        assertEquals(2, r.hits.size)
        val asked = ai!!.asked.single()
        // The prompt lists the wanted fields joined by 、 and numbers the two search hits.
        assertTrue(asked, "要取的字段：价格、产地、重量" in asked && "[1] 甲页" in asked && "[2] 乙页" in asked)
    }

    @Test fun aFailedLookupIsTriedAgain() {
        // A refused connection yields a Fail result rather than an exception.
        store.aiKey = "test-key"; store.aiBase = "http://127.0.0.1:1"   // nothing listens there
        val step = ScriptStep("lookup", text = "云南咖啡 产地", count = 2, items = listOf("产地"))
        assertTrue(runBlocking { ScriptAi.lookup(store, "查咖啡", step) } is ScriptAi.Looked.Fail)
        ai = FakeAi { _, _ -> "产地|云南|1" }.also { it.pointAt(store) }
        val r = runBlocking { ScriptAi.lookup(store, "查咖啡", step) } as ScriptAi.Looked.Ok
        assertEquals(listOf(ScriptAi.LookupRow("产地", "云南", 1)), r.rows)
    }

    /**
     * Only the NO|reason reply rejects a note; OK lets the note through.
     */
    @Test fun judgeNoteRejectsOnlyOnNo() {
        assertTrue(runBlocking { ScriptAi.judgeNote(store, "学到了什么", "嗯") })    // no key: let through
        ai = FakeAi { _, user -> if (user.endsWith("嗯")) "NO|再具体一点" else "OK" }.also { it.pointAt(store) }
        assertFalse(runBlocking { ScriptAi.judgeNote(store, "学到了什么", "嗯") })
        assertTrue(runBlocking { ScriptAi.judgeNote(store, "学到了什么", "学会了煮面") })
    }

    @Test fun quizMaterialAsksAboutThePreviousStepAndDropsBullets() {
        // The reply mixes - and * bullets and ends with a newline; the result keeps only the two
        // question|answer rows, without their markers.
        ai = FakeAi { _, _ -> "- 小猫在哪|门口\n* 它在做什么|晒太阳\n" }.also { it.pointAt(store) }
        val quiz = ScriptStep("quiz", src = "prev", count = 2, pass = 1)
        val rows = runBlocking { ScriptAi.material(store, "先读再考", quiz, "小猫在门口晒太阳") }
        assertEquals(listOf("小猫在哪|门口", "它在做什么|晒太阳"), rows)
        // The prompt carries the previous step's text after 材料： and asks for the row count taken
        // from count = 2.
        assertTrue("材料：\n小猫在门口晒太阳\n出 2 行" in ai!!.asked.single())
    }
}
