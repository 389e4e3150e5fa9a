/*
 * Exercises the assistant's tools end to end: each test types a message naming a tool, the AI stub
 * turns it into a tool call, the app runs the tool and the saved reply carries its result. The
 * class starts the stub and a local page server once; setUp points the store at the stub and seeds
 * one AI line. inChat opens MainActivity on the assistant chat, and ask sends a message, waits
 * until both the message and the reply are stored and the stop control is gone, then returns the
 * reply. tearDown marks the app visible again so HUD state does not carry into the next test.
 */
package app.beldevex.log

import android.app.Application
import android.content.ClipboardManager
import android.content.ComponentName
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.beldevex.BeldevexApp
import app.beldevex.installApp
import app.beldevex.MainActivity
import app.beldevex.data.Hand
import app.beldevex.data.Hud
import app.beldevex.data.Js
import app.beldevex.service.GateAccessibilityService
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import stubs.AiStub

/** 助理会话里点名一个工具：替身模型把它变成工具调用，app 自己跑，回答里是它的结果。 */
@RunWith(RobolectricTestRunner::class)
class ChatToolsTest {
    @get:Rule val compose = createEmptyComposeRule()

    companion object {
        private lateinit var stub: HttpServer
        /** 本机的一页长文，给 web_fetch 读 */
        private lateinit var site: HttpServer
        // Forty paragraphs, so the fetch test can check that both the first and the last come
        // back.
        val PAGE = (1..40).joinToString("\n") { "本地页面第 $it 段：今晚的菜是番茄炒蛋，七点开饭。" }

        @BeforeClass @JvmStatic fun up() {
            stub = AiStub.start()
            // Port 0 lets the system pick a free port; the fetch test reads it back through
            // address.port.
            site = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                createContext("/menu") { ex ->
                    val b = "<html><body><p>${PAGE.replace("\n", "</p><p>")}</p></body></html>".toByteArray()
                    ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
                    // Sends the exact body length, then writes the body and closes it through use.
                    ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) }
                }
                start()
            }
        }
        @AfterClass @JvmStatic fun down() { stub.stop(0); site.stop(0) }
    }

    private val app = ApplicationProvider.getApplicationContext<BeldevexApp>()
    private val store = app.store
    private val key = Chats.ASSISTANT_KEY

    @Before fun setUp() {
        store.aiKey = "test-key"
        store.aiBase = "http://127.0.0.1:${stub.address.port}"
        store.addSay(key, "在吗", System.currentTimeMillis() - 60_000, ai = true)
    }

    @After fun tearDown() { Hud.selfVisible(true) }

    /**
     * Each call opens a fresh MainActivity and closes it when the block returns.
     */
    private fun inChat(block: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use {
        compose.onNodeWithText(Chats.ASSISTANT).performClick()
        block()
    }

    /** 发一句，等回答存下，返回回答 */
    private fun ask(text: String): String {
        // Counted before sending, so the round is stored once two more lines appear.
        val n = store.says(key).size
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithText("发送").performClick()
        compose.waitUntil(60_000) { store.says(key).size == n + 2 }
        // 「停止」换回去，这一轮才算收完
        compose.waitUntil(10_000) { compose.onAllNodesWithText("停止").fetchSemanticsNodes().isEmpty() }
        // Returns the stored reply, not the text on screen.
        return store.says(key).last().text
    }

    private fun shown(text: String) = compose.onNodeWithText(text, substring = true).assertExists()
    private fun starts(prefix: String, s: String) = assertTrue(s, s.startsWith(prefix))

    @Test fun searchAndFetchShowTheirResults() {
        // Turns on the web tools for this chat before the search and the fetch are asked for.
        store.setChatTool(key, ChatTools.WEB, true)
        inChat {
            // The saved reply holds the stub's first result, while the second result's text is
            // shown in the chat.
            assertTrue(ask("web_search 猫粮").contains("stub｜猫粮（1）"))
            shown("「猫粮」在「猫粮」里的第 2 条结果。")

            val page = ask("web_fetch http://127.0.0.1:${site.address.port}/menu")
            starts("本地页面第 1 段", page)
            assertTrue(page.contains("本地页面第 40 段"))
            shown("本地页面第 3 段：今晚的菜是番茄炒蛋")
        }
    }

    @Test fun cardUnderTheReplyAndASkillSavedThenRead() {
        inChat {
            val r = ask("""send_card {"title":"今晚安排","rows":[{"k":"八点","v":"跑步五公里"}],"note":"跑完拉伸"}""")
            starts("卡片发出去了：「今晚安排」", r)
            // The stored reply keeps the card as a card-fenced block; the screen renders its title
            // and row under the reply.
            assertTrue(r.contains("```card"))
            compose.onNodeWithText("今晚安排").assertExists()   // 卡片的标题，挂在回答下面
            compose.onNodeWithText("跑步五公里").assertExists()

            starts("存下了：「点外卖」", ask("""save_skill {"name":"点外卖","desc":"美团点常吃的","body":"打开美团，搜楼下那家面馆"}"""))
            starts("打开美团，搜楼下那家面馆", ask("""read_skill {"name":"点外卖"}"""))
            // One read raises the skill's run count to 1.
            assertEquals(1, store.skillOf("点外卖")!!.runs)
            // Reading a missing skill answers with the names of the skills that exist.
            assertTrue(ask("""read_skill {"name":"订机票"}""").contains("没有叫「订机票」的做法。你现在有的：点外卖"))
        }
    }

    @Test fun scriptReadsRecordsAddsAnActionAndOpensAnApp() {
        store.logAlt("喝水", "一大杯", System.currentTimeMillis())
        val mm = ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI")
        installApp(app, mm.packageName, "微信", mm.className)
        inChat {
            // The script adds an action, prints a count from records.altLog, and its last
            // expression gives 42; the reply is the printed output, then the value on its own
            // line.
            val r = ask("""run_js {"code":"addAction('拉伸', '运动', '起来拉一拉'); print('做过 ' + records.altLog.length + ' 件'); 6 * 7"}""")
            assertEquals("做过 1 件\n42", r)
            shown("做过 1 件")
            assertTrue(store.customActions().any { it.label == "拉伸" && it.group == "运动" })
            // A failing script's reply starts with the failure line, then what it printed before
            // failing, then the error type.
            starts("脚本没跑成。\na\nReferenceError", ask("""run_js {"code":"print('a'); nope()"}"""))

            starts("已打开：微信（com.tencent.mm），只到了主界面。", ask("""open_app_page {"app":"微信","note":"晚上七点见"}"""))
            // The note is put on the clipboard when the app is opened.
            assertEquals("晚上七点见", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
            // Drains every started activity, since the launch of WeChat's main screen need not be
            // the first one recorded.
            val started = shadowOf(app as Application).let { s -> generateSequence { s.nextStartedActivity }.toList() }
            assertTrue(started.any { it.component == mm })

            // read_usage answers with the chat's brief from Chats.aiBrief, or with the fallback
            // line when that brief is blank.
            assertEquals(Chats.aiBrief(store, Chats.assistantChat(store)).ifBlank { "他这边还没有记录" }, ask("read_usage"))
        }
        // 停不下来的脚本到点就停
        val loop = runBlocking { Js.run(app, store, "print('x'); while (true) {}") }
        assertFalse(loop.ok)
        assertEquals("x\n跑了 5 秒还没完，停了。", loop.text)
    }

    @Test fun learnRefusedWithoutTheServiceThenLearnsWhatHeDoes() {
        inChat {
            // Learning is refused while no accessibility service is connected.
            starts("无障碍服务没开", ask("learn_start 点外卖"))

            val svc = Robolectric.setupService(GateAccessibilityService::class.java)
            GateAccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
                .apply { isAccessible = true }.invoke(svc)
            starts("开始记「点外卖」了", ask("learn_start 点外卖"))
            fun ev(type: Int, pkg: String, text: String = "") = AccessibilityEvent.obtain(type).apply {
                packageName = pkg; if (text.isNotEmpty()) this.text.add(text)
            }
            val mt = "com.sankuai.meituan"
            // Of these six events, the click in the app's own package leaves no step and the two
            // text changes give one input step with the later text, so four steps are stored.
            listOf(ev(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, mt), ev(AccessibilityEvent.TYPE_VIEW_CLICKED, mt, "搜索"),
                ev(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, mt, "面"), ev(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, mt, "面馆"),
                ev(AccessibilityEvent.TYPE_VIEW_CLICKED, app.packageName, "发送"), ev(AccessibilityEvent.TYPE_VIEW_CLICKED, mt, "楼下面馆"),
            ).forEach { svc.onAccessibilityEvent(it) }

            val r = ask("learn_stop")
            starts("记下了，存成做法「点外卖」，共 4 步。", r)
            val steps = "他做过一遍「点外卖」，照这个顺序：\n1. 打开「$mt」\n2. 点「搜索」\n3. 输入「面馆」\n4. 点「楼下面馆」"
            assertEquals(steps, store.skillOf("点外卖")!!.body)
            shown("点「楼下面馆」")
            // After learn_stop no event handler is left, so later events are not recorded, and a
            // second stop says nothing is being recorded.
            assertNull(Hand.onEvent)
            starts("现在没在记", ask("learn_stop"))
            // Destroyed here because this test's tearDown does not end the service.
            svc.onDestroy()
        }
    }

    @Test fun hudShowsTheFlowWhileTheAppIsAwayAndEndsWhenItIsBack() {
        // Grants the overlay permission so the HUD can add its view to the window manager.
        ShadowSettings.setCanDrawOverlays(true)
        val wm = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        // Hud 经主线程 Handler 推送：每次看之前先把主线程上排着的跑完
        fun island(): String? { ShadowLooper.idleMainLooper(); return wm.views.filterIsInstance<TextView>().singleOrNull()?.text?.toString() }
        inChat {
            // Marks the app as away, which is what lets the HUD show.
            Hud.selfVisible(false)
            compose.onNode(hasSetTextAction()).performTextInput(
                """run_js {"code":"var t = Date.now(); while (Date.now() - t < 1500) {} print('好了')"}""")
            compose.onNodeWithText("发送").performClick()
            compose.waitUntil(60_000) { island()?.contains("跑了一段脚本 · 第 1 步") == true }
            // After the running step, the HUD switches to the prompt to open the result.
            compose.waitUntil(60_000) { island() == "点开看结果" }
            assertEquals("好了", store.says(key).last().text)
            Hud.selfVisible(true)
            // Once the app is visible again, the HUD view is gone.
            assertNull(island())
        }
    }
}
