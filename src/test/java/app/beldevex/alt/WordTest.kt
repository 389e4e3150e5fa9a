/*
 * Robolectric Compose tests cover the wordbook pages and one word-practice run. host renders one
 * of four pages, chosen by the page state, and gives each page a shared counter v that the page
 * bumps through onChanged, so a page recomposes after the store changes. One test picks a built-in
 * book and downloads another from AiStub; the other test sets the batch size, runs one batch in
 * ActionActivity, then opens the saved word card and checks that tapping a word reaches
 * text-to-speech.
 */
package app.beldevex.alt

import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import app.beldevex.BeldevexApp
import app.beldevex.data.Speaker
import app.beldevex.data.WordCard
import app.beldevex.data.Wordbooks
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.AiStub

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class WordTest {
    /**
     * A bare ComponentActivity hosts the pages directly, without MainActivity's navigation around
     * them.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val store get() = (rule.activity.application as BeldevexApp).store

    /** 单词本 ↔ 词库 ↔ 怎么背, called as MainActivity calls them. */
    private var page by mutableStateOf("book")
    /**
     * card is set from the store before page switches to it, because the else branch reads it with
     * !!.
     */
    private var card by mutableStateOf<WordCard?>(null)
    /**
     * host is called once per test; later changes to page or card recompose in place because both
     * are snapshot state.
     */
    private fun host() = rule.setContent {
        // v is passed to every page and bumped on each onChanged, so the pages read the store
        // again after a change.
        var v by remember { mutableIntStateOf(0) }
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
            // With this base, the book files are fetched from the local stub.
            store.wordBase = "http://127.0.0.1:${stub.address.port}/wordbooks/"
            host()
            rule.onNodeWithText("还有 3 本").assertExists()
            rule.tap("高考3500")
            assertEquals("gaokao", store.wordBookId())
            rule.tap("去词库找")
            rule.onNodeWithText("考研核心词").assertExists()
            // what the 词库 row's tap runs (its Toast needs the app's main dispatcher, which the test's lacks)
            val kaoyan = Wordbooks.catalog(rule.activity).first { it.id == "kaoyan" }
            // The order is download, then store, then select; runBlocking waits for the download
            // before addDownloaded receives it.
            store.addDownloaded(kaoyan, runBlocking { Wordbooks.download(rule.activity, kaoyan) })
            store.setWordBook(kaoyan.id)
            // take(2) checks that the downloaded word list begins with ambiguous and coherent.
            assertEquals(listOf("ambiguous", "coherent"), store.bookWords().take(2).map { it.en })
            // Setting page back to book recomposes to the wordbook page, which now lists the
            // download under 下载的.
            page = "book"
            rule.onNodeWithText("下载的").assertExists()
            rule.tap("删掉下载的词本")
            rule.tap("删掉")
            // Deleting the selected download moves the choice back to zhongkao and leaves no
            // downloads.
            assertEquals("zhongkao", store.wordBookId())
            assertEquals(emptyList<Any>(), store.downloadedBooks())
        } finally { stub.stop(0) }
    }

    @Test fun batchSizeThenPractiseThenOpenTheWordCard() {
        page = "how"
        host()
        rule.tap("每次背几个")
        // With a batch size of 5, one run covers five words.
        rule.tap("5 个")
        assertEquals(5, store.wordSize())

        ActivityScenario.launch<ActionActivity>(ActionActivity.intent(rule.activity, "背单词")).use {
            // The batch on screen holds teacher but not simple.
            rule.onNodeWithText("simple").assertDoesNotExist()
            rule.onNodeWithText("teacher").assertExists()
            rule.tap("记住了")
            rule.waitForIdle()
        }
        // The run saved a word card, and the last card is this batch.
        card = store.wordCards().values.last()
        assertEquals(listOf("apple", "book", "river", "window", "teacher"), card!!.words.map { it.en })
        // After one batch of five, the stored position for zhongkao is 5.
        assertEquals(5, store.wordPos("zhongkao"))

        // the word card from the chat: tapping a word speaks it once the engine is up
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        // Setting page to card renders WordBatchScreen for the saved card.
        page = "card"
        rule.tap("river")
        // Speaker's tts field is private, so reflection reads it; get(Speaker) works because
        // Speaker is an object.
        val tts = Speaker::class.java.getDeclaredField("tts").apply { isAccessible = true }.get(Speaker) as TextToSpeech
        // The tap came before the engine started, so the word is spoken only once onInit reports
        // SUCCESS, and the shadow records it as the last spoken text.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("river", shadowOf(tts).lastSpokenText)
    }
}
