package app.beldevex.poem

import androidx.compose.runtime.DisposableEffectResult

import app.beldevex.data.VoiceRecorder
import app.beldevex.ui.VoicePlayer

class RecorderDisposable(recorder: VoiceRecorder) : DisposableEffectResult {

    val recorder = recorder

    /**
     * When the effect leaves, an active recording is cancelled and playback stops.
     */
    override fun dispose() {
        if (recorder.recording) recorder.cancel()
        VoicePlayer.stop()
    }
}
