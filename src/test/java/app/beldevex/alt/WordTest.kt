package app.beldevex.alt

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.coroutines.test.StandardTestDispatcher
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import android.speech.tts.TextToSpeech
import app.beldevex.BeldevexApp
import app.beldevex.data.Speaker
import app.beldevex.data.WordCard
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.AiStub
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class WordTest {
    // Coroutines resume on the test's main thread, as on the app's main dispatcher (the download's Toast needs it).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createAndroidComposeRule(ComponentActivity::class.java, StandardTestDispatcher())
    private val store get() = (rule.activity.application as BeldevexApp).store

    /** 单词本 ↔ 词库 ↔ 怎么背, called as MainActivity calls them. */
    private var page by mutableStateOf("book")
    private var card by mutableStateOf<WordCard?>(null)
    private fun host() = rule.setContent {
        var v by mutableIntStateOf(0)
        when (page) {
            "book" -> WordbookScreen(store, v, onBack = {}, onStore = { page = "bank" }, onChanged = { v++ })
            "bank" -> WordbankScreen(store, v, onBack = { page = "book" }, onChanged = { v++ })
            "how" -> WordHowScreen(store, v, onBack = {}, onChanged = { v++ })
            else -> WordBatchScreen(card!!, onBack = {})
        }
    }

    @Test fun pickABuiltInBookThenDownloadOneFromTheStub() {
        val stub = AiStub.start()
        try {
            store.wordBase = "http://127.0.0.1:${stub.address.port}/wordbooks/"
            host()
            rule.onNodeWithText("还有 3 本").assertExists()
            rule.tap("高考3500")
            assertEquals("gaokao", store.wordBookId())
            rule.tap("去词库找")
            rule.tap("考研核心词")
            rule.waitUntil(10_000) { store.wordBookId() == "kaoyan" }
            assertEquals(listOf("ambiguous", "coherent"), store.bookWords().take(2).map { it.en })
            page = "book"
            rule.onNodeWithText("下载的").assertExists()
            val dbg = rule.onAllNodes(androidx.compose.ui.test.hasText("删掉下载的词本", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            println("DBG n=" + dbg.size + " " + dbg.map { it.config.toString() })
            println("DBG books=" + store.downloadedBooks())
            rule.tap("删掉下载的词本")
            rule.tap("删掉")
            assertEquals("zhongkao", store.wordBookId())
            assertEquals(emptyList<Any>(), store.downloadedBooks())
        } finally { stub.stop(0) }
    }

    @Test fun batchSizeThenPractiseThenOpenTheWordCard() {
        page = "how"
        host()
        rule.tap("每次背几个")
        rule.tap("5 个")
        assertEquals(5, store.wordSize())

        ActivityScenario.launch<ActionActivity>(ActionActivity.intent(rule.activity, "背单词")).use {
            rule.onNodeWithText("simple").assertDoesNotExist()
            rule.onNodeWithText("teacher").assertExists()
            rule.tap("记住了")
            rule.waitForIdle()
        }
        card = store.wordCards().values.last()
        assertEquals(listOf("apple", "book", "river", "window", "teacher"), card!!.words.map { it.en })
        assertEquals(5, store.wordPos("zhongkao"))

        // the word card from the chat: tapping a word speaks it once the engine is up
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        page = "card"
        rule.tap("river")
        val tts = Speaker::class.java.getDeclaredField("tts").apply { isAccessible = true }.get(Speaker) as TextToSpeech
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("river", shadowOf(tts).lastSpokenText)
    }
}
