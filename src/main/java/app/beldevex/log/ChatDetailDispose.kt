package app.beldevex.log

import androidx.compose.runtime.DisposableEffectResult

import app.beldevex.data.Speak
import app.beldevex.data.Tts
import app.beldevex.ui.VoicePlayer

/**
 * Returned from a DisposableEffect; dispose runs when the effect leaves composition.
 */
class ChatDetailDispose : DisposableEffectResult {
    override fun dispose() {
        // Stop all playback when the thread is left.
        VoicePlayer.stop()
        Tts.stop()
        Speak.stop()
    }
}
