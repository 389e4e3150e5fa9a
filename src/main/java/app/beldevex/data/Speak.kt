/*
 * Shares one TextToSpeech engine that reads Chinese text aloud and stops when the same text is
 * tapped again. warm builds the engine lazily. Its async init callback sets ready, the language
 * and a listener that clears speaking and current when an utterance ends or fails. release resets
 * everything so a later warm can build a fresh engine.
 */
package app.beldevex.data

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

/**
 * 单例文字转语音。
 *
 * toggle(text)：没在读→读；正在读同一段→停；正在读别的→立刻换。
 * stop() 主动停下并清掉当前段落。
 */
object Speak {
    private var tts: TextToSpeech? = null
    private var ready = false
    private var current = ""
    var speaking = false
        private set

    /** 预热引擎；已经起来了就什么都不做。 */
    fun warm(ctx: Context) {
        if (tts != null) return
        tts = TextToSpeech(ctx.applicationContext) { status ->
            ready = status == TextToSpeech.SUCCESS
            if (ready) {
                tts?.language = Locale.SIMPLIFIED_CHINESE
                tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(id: String?) {}
                    override fun onDone(id: String?) { speaking = false; current = "" }
                    @Deprecated("老接口，系统仍会调")
                    override fun onError(id: String?) { speaking = false; current = "" }
                })
            }
        }
    }

    /** 返回点完后"是否正在读"。空文本不读。 */
    fun toggle(ctx: Context, raw: String): Boolean {
        warm(ctx)
        // Collapses whitespace runs so the same paragraph with different line breaks still matches
        // current, e.g. "a\n  b " becomes "a b".
        val text = raw.replace(Regex("\\s+"), " ").trim()
        if (text.isEmpty()) return false
        if (speaking && current == text) {
            stop()
            return false
        }
        val engine = tts ?: return false
        // Until the init callback reports success this returns false and queues nothing, so an
        // early tap is dropped rather than replayed later.
        if (!ready) return false
        current = text
        speaking = true
        // QUEUE_FLUSH cuts off whatever is playing, which is how switching to other text happens
        // at once. Only the first 4000 characters are spoken, while current keeps the full text.
        engine.speak(text.take(4000), TextToSpeech.QUEUE_FLUSH, null, "beldevex")
        return true
    }

    fun stop() {
        runCatching { tts?.stop() }
        speaking = false
        current = ""
    }

    fun release() {
        stop()
        runCatching { tts?.shutdown() }
        tts = null
        ready = false
    }
}
