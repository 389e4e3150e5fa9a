package app.beldevex.alt

import androidx.compose.runtime.DisposableEffectResult
import app.beldevex.data.Speaker
import app.beldevex.data.VoiceRecorder

// 离开 ActionScreen 时的收尾：取消进行中的录音并停止朗读
class ActionScreenDisposeResult(private val recorder: VoiceRecorder) : DisposableEffectResult {
    override fun dispose() {
        // The guard leaves an idle recorder untouched; only an active recording is cancelled.
        if (recorder.recording) recorder.cancel()
        Speaker.stop()          // 离开页面则停朗读
    }
}
