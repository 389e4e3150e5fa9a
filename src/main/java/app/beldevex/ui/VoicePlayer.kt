package app.beldevex.ui

import android.media.MediaPlayer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 全局单例音频播放器：同一时刻只播一条；播放完自动停；错误时安全清理。 */
object VoicePlayer {
    private var player: MediaPlayer? = null
    var playing by mutableStateOf("")   // 当前播放的文件路径
        private set
    fun isPlaying(path: String) = path.isNotBlank() && playing == path
    fun toggle(path: String) {
        if (path.isBlank()) return
        // Tapping the clip that is already playing stops it.
        if (playing == path) { stop(); return }
        // Releases any previous player first, so only one clip plays at a time.
        stop()
        val mp = MediaPlayer()
        runCatching {
            mp.setDataSource(path)
            mp.setOnCompletionListener { finish(it) }
            mp.setOnErrorListener { m, _, _ -> finish(m); true } // 出错时清理后返回 true（已处理）
            // player and playing are set only after start succeeds. Any throw goes to onFailure,
            // which releases the new player and resets both.
            mp.prepare(); mp.start(); player = mp; playing = path
        }.onFailure { runCatching { mp.release() }; stop() }
    }
    private fun finish(mp: MediaPlayer) {
        runCatching { mp.release() }
        // The identity check keeps a newer player from being dropped by a stale callback.
        if (player === mp) { player = null; playing = "" }
    }
    fun stop() { player?.let { runCatching { it.stop() }; runCatching { it.release() } }; player = null; playing = "" }
}
