package app.beldevex.data

import android.content.Context
import android.media.MediaRecorder
import java.io.File

/** 按住说话的录音机：AAC 写进 filesDir/voice/，stop 给出 [Recording]，cancel 连文件一起丢。 */
class VoiceRecorder {
    private var rec: MediaRecorder? = null
    private var file: File? = null
    private var t0 = 0L

    @Volatile
    var recording = false
        private set

    /** 开始录；麦克风打不开就返回 false。 */
    fun start(ctx: Context): Boolean {
        cancel()
        val f = File(VoiceStore.dir(ctx), "v${System.currentTimeMillis()}.m4a")
        @Suppress("DEPRECATION")
        val r = MediaRecorder()
        return try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioSamplingRate(16000)
            r.setAudioEncodingBitRate(32000)
            r.setOutputFile(f.absolutePath)
            r.prepare()
            r.start()
            rec = r; file = f; t0 = System.currentTimeMillis(); recording = true
            true
        } catch (e: Exception) {
            runCatching { r.release() }
            f.delete()
            false
        }
    }

    /** 停下并交出录音；没在录或没录上就是 null。 */
    fun stop(): Recording? {
        val r = rec ?: return null
        val f = file
        val ms = (System.currentTimeMillis() - t0).toInt()
        val ok = runCatching { r.stop() }.isSuccess
        runCatching { r.release() }
        rec = null; file = null; recording = false
        if (!ok || f == null || !f.exists()) { f?.delete(); return null }
        return Recording(f.absolutePath, ms)
    }

    /** 不要这一段了。 */
    fun cancel() {
        val r = rec ?: return
        runCatching { r.stop() }
        runCatching { r.release() }
        file?.delete()
        rec = null; file = null; recording = false
    }

    /** 页面走了：没收尾的一并丢掉。 */
    fun release() = cancel()
}

/** 录音文件都放在 filesDir/voice/ 下。 */
object VoiceStore {
    fun dir(ctx: Context): File = File(ctx.filesDir, "voice").apply { if (!exists()) mkdirs() }

    fun deleteAll(ctx: Context) {
        File(ctx.filesDir, "voice").deleteRecursively()
    }
}
