package app.beldevex.log

import androidx.compose.runtime.DisposableEffectResult

import app.beldevex.data.VoiceRecorder

/**
 * Returned from a DisposableEffect, so leaving composition runs dispose.
 */
class ChatInputBarDispose(private val recorder: VoiceRecorder) : DisposableEffectResult {
    override fun dispose() {
        // Cancel a recording that is still running when the input bar goes away.
        if (recorder.recording) recorder.cancel()
    }
}
