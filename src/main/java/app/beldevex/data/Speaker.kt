/*
 * Speaks English words through its own TextToSpeech engine and bridges the engine's asynchronous
 * start-up. The first say creates the engine and parks the text in pending. handleInit then picks
 * US or UK English, slows the rate and speaks the parked text. If init or both locales fail, it
 * clears pending and shows one toast instead. While the engine is not yet ready, later calls only
 * overwrite pending, so just the newest word waits.
 */
package app.beldevex.data

import android.content.Context
import android.speech.tts.TextToSpeech
import android.widget.Toast
import java.util.Locale

/**
 * 发音员，用英文读词。
 *
 * 关键：引擎是异步起来的，第一次调 speak() 那一刻它往往还没就绪。
 * 没就绪就先记住，就绪了立刻补读；真的因为没有语音包跑不出来，弹一次提示说清原因。
 */
object Speaker {
    private var tts: TextToSpeech? = null
    private var ready = false
    private var pending: String? = null
    private var warned = false

    fun say(ctx: Context, text: String) {
        val t = text.trim()
        if (t.isEmpty()) return
        val app = ctx.applicationContext
        val engine = tts
        if (engine == null) {
            pending = t
            tts = TextToSpeech(app) { status -> handleInit(app, status) }
            return
        }
        if (ready) engine.speak(t, TextToSpeech.QUEUE_FLUSH, null, "flm-word")
        else pending = t
    }

    private fun handleInit(ctx: Context, status: Int) {
        val engine = tts
        if (status != TextToSpeech.SUCCESS || engine == null) {
            ready = false
            pending = null
            warn(ctx)
            return
        }
        // US is tried first, and UK only when US reports missing data or no support. Any other
        // result code counts as usable.
        val ok = engine.setLanguage(Locale.US).usable() || engine.setLanguage(Locale.UK).usable()
        ready = ok
        if (!ok) {
            pending = null
            warn(ctx)
            return
        }
        engine.setSpeechRate(0.9f) // 慢一点
        pending?.let {
            pending = null
            engine.speak(it, TextToSpeech.QUEUE_FLUSH, null, "flm-word")
        }
    }

    private fun warn(ctx: Context) {
        // warned is never reset, so the toast appears at most once per process even after repeated
        // failures.
        if (warned) return
        warned = true
        runCatching {
            Toast.makeText(
                ctx,
                "手机里没有英文语音包，发音读不出来",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    fun stop() {
        pending = null
        runCatching { tts?.stop() }
    }

    private fun Int.usable(): Boolean = this != TextToSpeech.LANG_MISSING_DATA && this != TextToSpeech.LANG_NOT_SUPPORTED
}
