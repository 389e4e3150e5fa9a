/*
 * Timestamps each message and sends it both to logcat and to a file in the app's files directory.
 * Errors add the exception class, its message and up to 3000 characters of stack trace. File work
 * runs under one lock, so trimming and appending from different threads don't interleave. Any
 * failure in either path is swallowed.
 */
package app.beldevex.data

import android.content.Context
import android.util.Log
import app.beldevex.AppContextHolder
import java.io.File
import java.util.Calendar

/**
 * 同一份日志，两路都写：
 *  · logcat（tag=beldevex-diag）
 *  · 文件 filesDir/diag.log：超过 MAX 时只留后一半。
 */
object Diag {
    private const val NAME = "diag.log"
    private const val MAX = 200_000
    private const val TAG = "beldevex-diag"
    private val lock = Object()

    /** 记一件事 */
    fun line(s: String) = write(s)

    /** 把异常按类型名+消息+调用栈写下来 */
    fun err(what: String, e: Throwable) {
        val t = "!! $what  ${e.javaClass.name}: ${e.message}\n${
            runCatching { e.stackTraceToString() }.getOrDefault("").take(3000)}"
        write(t)
    }

    private fun write(s: String) {
        val line = "${stamp()} $s"
        runCatching { Log.i(TAG, line.take(1200)) }     // logcat 单条截到 1200 字
        synchronized(lock) {
            runCatching {
                // With no context held, the line reaches logcat only.
                val ctx: Context = AppContextHolder.ctx ?: return@runCatching
                val f = File(ctx.filesDir, NAME)
                // Once the file passes 200,000 bytes, it is rewritten as a marker line plus its
                // last 100,000 characters before appending.
                if (f.length() > MAX) f.writeText("…（前面截掉了）\n" + f.readText().takeLast(MAX / 2))
                f.appendText(line + "\n")
            }
        }
    }

    private fun stamp(): String {
        val c = Calendar.getInstance()
        fun p(n: Int) = if (n < 10) "0$n" else "$n"
        // Time only, zero-padded, such as 09:05:03, with no date.
        return "${p(c.get(Calendar.HOUR_OF_DAY))}:${p(c.get(Calendar.MINUTE))}:${p(c.get(Calendar.SECOND))}"
    }
}
