/*
 * Turns text into speech: play trims the text, gets WAV bytes from a small on-disk cache or by
 * POSTing to a remote text-to-speech endpoint, parses out the sample rate and data chunk, and
 * streams that data through an AudioTrack as 16-bit mono PCM on the IO dispatcher. The shared
 * track, the stopped flag and the generation counter tie play, stop and drain together. stop
 * raises the flag and takes the track away, which ends drain's loops. Each play bumps the counter
 * so only the newest call cleans up.
 */
package app.beldevex.data

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object Tts {
    private val ENDPOINT get() = Ai.url("/v1/tools/tts")

    // DeepSeek voice ids.
    const val FEMALE = "stella"
    const val MALE = "tide"

    /**
     * Text is cut to this many characters after trimming, so longer text is only partly spoken.
     */
    private const val MAX_CHARS = 1500
    /**
     * How many cached WAV files survive each cache write.
     */
    private const val KEEP = 12

    /**
     * Polled by both of drain's loops; raised by stop and cleared by play only after its own stop.
     */
    @Volatile
    private var stopped = false

    @Volatile
    var speaking = false
        private set

    @Volatile
    private var track: AudioTrack? = null

    // Counts play calls, so an older call that ends late leaves a newer call's track alone.
    @Volatile
    private var gen = 0

    /**
     * Clearing track before releasing it makes a running drain see track !== t and exit its loops.
     * The generation counter is untouched, so the owning play's finally still runs but finds no
     * track.
     */
    fun stop() {
        stopped = true
        val t = track
        track = null
        runCatching {
            t?.pause()
            t?.flush()
            t?.release()
        }
        speaking = false
    }

    /** Speak [text] in [voice]; suspends until playback ends or is [stop]ped. Returns false if the
     *  utterance couldn't be spoken (no key, network/API error, or unparsable audio). */
    suspend fun play(ctx: Context, apiKey: String, text: String, voice: String = FEMALE): Boolean {
        val clean = text.trim().take(MAX_CHARS)
        if (clean.isEmpty()) return false
        if (apiKey.isBlank()) return false
        // Stopping first releases an earlier utterance's track, so its drain loop exits. The flag is
        // cleared only afterwards so this call can play.
        stop()
        // Captured so the finally block can tell whether a later play has started in the meantime.
        val mine = ++gen
        stopped = false
        speaking = true
        try {
            // Each early return false still passes through the finally block below.
            val wav = withContext(Dispatchers.IO) { cached(ctx, apiKey, clean, voice) } ?: return false
            val decoded = withContext(Dispatchers.IO) { Wav.decode(wav) } ?: return false
            withContext(Dispatchers.IO) { drain(decoded) }
            return true
        } catch (e: Exception) {
            return false
        } finally {
            // Release whatever track drain left behind, unless a newer call has taken over.
            if (gen == mine) {
                speaking = false
                val t = track
                track = null
                runCatching { t?.release() }
            }
        }
    }

    private fun cacheDir(ctx: Context) = File(ctx.filesDir, "tts").apply { if (!exists()) mkdirs() }

    /**
     * The MD5 of "voice|text" is cut to its first 24 hex characters (12 bytes), so the same text
     * in another voice gets its own file.
     */
    private fun keyOf(text: String, voice: String): String {
        val md = MessageDigest.getInstance("MD5").digest("$voice|$text".toByteArray(Charsets.UTF_8))
        return md.joinToString("") { "%02x".format(it) }.take(24) + ".wav"
    }

    private fun cached(ctx: Context, apiKey: String, text: String, voice: String): ByteArray? {
        val file = File(cacheDir(ctx), keyOf(text, voice))
        // A return inside runCatching returns from cached; if the read throws, the code falls
        // through to a fresh fetch.
        if (file.exists() && file.length() > 2000) runCatching { return file.readBytes() }
        val audio = fetch(apiKey, text, voice) ?: return null
        if (audio.size < 2000) return null
        runCatching {
            file.writeBytes(audio)
            // Keep only the most-recent KEEP utterances.
            cacheDir(ctx).listFiles()?.sortedByDescending { it.lastModified() }?.drop(KEEP)?.forEach { it.delete() }
        }
        return audio
    }

    /**
     * Any exception, including a bad URL or an I/O failure, and any non-2xx status all come back
     * as null.
     */
    private fun fetch(apiKey: String, text: String, voice: String): ByteArray? = runCatching {
        val body = JSONObject().apply { put("text", text); put("voice_id", voice) }.toString()
        val con = (URL(ENDPOINT).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15000
            readTimeout = 60000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Authorization", "Bearer $apiKey")
        }
        try {
            con.outputStream.use { os -> os.write(body.toByteArray(Charsets.UTF_8)) }
            val code = con.responseCode
            if (code !in 200..299) {
                runCatching { con.errorStream?.close() }
                return@runCatching null
            }
            con.inputStream.use { it.readBytes() }
        } finally {
            runCatching { con.disconnect() }
        }
    }.getOrNull()

    private fun drain(wav: Wav.Sound) {
        if (wav.pcm.isEmpty()) return
        val minBuf = AudioTrack.getMinBufferSize(wav.rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val t = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(wav.rate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(minBuf.coerceAtLeast(16384))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        track = t
        runCatching { t.play() }
        var off = 0
        // In stream mode, write blocks until space frees up. Chunks of at most 8192 bytes let a
        // stop or a replaced track end the loop promptly.
        while (off < wav.pcm.size && !stopped && track === t) {
            val n = t.write(wav.pcm, off, minOf(8192, wav.pcm.size - off))
            if (n <= 0) break
            off += n
        }
        // Wait for the written frames to play out (or for a stop), then stop the track.
        val frames = wav.pcm.size / 2
        var loops = 0
        // The wait is capped at 3000 polls of 60 ms, about 180 seconds. If reading the head
        // position fails, the default of frames ends it at once.
        while (!stopped && track === t && loops++ < 3000) {
            if ((runCatching { t.playbackHeadPosition }.getOrDefault(frames)) >= frames) break
            runCatching { Thread.sleep(60) }
        }
        runCatching { t.stop() }
    }

    private object Wav {
        class Sound(val rate: Int, val pcm: ByteArray)

        fun decode(d: ByteArray): Sound? {
            if (d.size < 44) return null
            if (!(d[0] == 'R'.code.toByte() && d[1] == 'I'.code.toByte() && d[2] == 'F'.code.toByte() && d[3] == 'F'.code.toByte())) return null
            var sr = 24000
            /**
             * Chunks begin after the 12-byte RIFF header; the form type at bytes 8–11 is not
             * checked.
             */
            var p = 12
            while (p + 8 <= d.size) {
                val id = String(d, p, 4, Charsets.US_ASCII)
                val sz = le32(d, p + 4)
                when (id) {
                    "fmt " -> if (p + 16 <= d.size) sr = le32(d, p + 12)
                    "data" -> {
                        val start = p + 8
                        // A zero, negative or too-large size makes the data run to the end of the
                        // array.
                        val end = if (sz > 0 && sz <= d.size - start) start + sz else d.size
                        if (end <= start) return null
                        return Sound(sr.coerceIn(8000, 48000), d.copyOfRange(start, end))
                    }
                }
                // An invalid size ends the walk, since the next chunk offset can't be trusted.
                if (sz <= 0 || sz > d.size) break
                p += 8 + sz
            }
            return null
        }

        /**
         * Little-endian read of 4 bytes: C0 5D 00 00 gives 0x5DC0 = 24000.
         */
        private fun le32(d: ByteArray, o: Int) =
            (d[o].toInt() and 0xff) or ((d[o + 1].toInt() and 0xff) shl 8) or
                ((d[o + 2].toInt() and 0xff) shl 16) or ((d[o + 3].toInt() and 0xff) shl 24)
    }
}
