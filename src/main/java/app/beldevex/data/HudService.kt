/*
 * A foreground service that carries the HUD notification. The companion's push() packs head, text,
 * chip and done into an intent. It uses startForegroundService until the running flag is set, and
 * startService afterwards. onStartCommand builds the notification with Live.build and calls
 * startForeground on the first delivery, then only re-notifies the same id. The companion and the
 * instance share the running flag: it becomes true after startForeground and false in stop() or
 * onDestroy. Failures are logged through Diag and never thrown; a refused foreground start stops
 * the service and tells Hud to fall back to Island for this flow.
 */
package app.beldevex.data

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/** 常驻 HUD 通道（前台服务）：承载实况/常驻进度通知，首次推送时前台化，之后只刷新通知 */
class HudService : Service() {

    // 不接受系统重建传来的 null intent
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent means the system restarted the service. There is nothing to show, so it
        // stops.
        if (intent == null) { stopSelf(); return START_NOT_STICKY }
        val head = intent.getStringExtra(EXTRA_HEAD) ?: "AI 正在干活"
        val line = intent.getStringExtra(EXTRA_TEXT) ?: ""
        val chip = intent.getStringExtra(EXTRA_CHIP) ?: ""
        val done = intent.getBooleanExtra(EXTRA_DONE, false)
        // If the notification cannot be built, the service stops itself. The running flag is not
        // set in that case.
        val n: Notification = runCatching {
            Live.build(this, head, line, chip, done)
        }.getOrNull() ?: run { Diag.line("hud 通知拼不出来，退自绘"); stopSelf(); return START_NOT_STICKY }

        // first comes from the shared companion flag, not from this instance.
        val first = !running
        runCatching {
            // 通知 id 固定为 7301
            if (first) {
                // API 34 and up use the overload with an explicit special-use type; older levels
                // use the two-argument form.
                if (Build.VERSION.SDK_INT >= 34)
                    startForeground(Live.ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
                else startForeground(Live.ID, n)
                // This is reached only if startForeground did not throw, so running means the
                // service really went foreground.
                running = true
            } else {
                // 已前台化：只刷新通知
                getSystemService(NotificationManager::class.java)?.notify(Live.ID, n)
            }
        }.onFailure { Diag.err("hud.foreground", it); if (first) { stopSelf(); Hud.liveFailed() } }
        Diag.line("hud fg head=$head done=$done first=$first")
        // Not sticky: a killed service is not recreated, which matches the null-intent guard
        // above.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Cleared here as well, so a service killed by the system makes the next push() go
        // foreground again.
        running = false
        runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val EXTRA_HEAD = "head"
        private const val EXTRA_TEXT = "text"
        private const val EXTRA_CHIP = "chip"
        private const val EXTRA_DONE = "done"

        /** 前台服务已起：之后 push 走 startService，不再前台化 */
        @Volatile private var running = false

        fun running(): Boolean = running

        /**
         * Each call sends one full snapshot of the notification, so the service never has to merge
         * partial updates.
         */
        fun push(ctx: Context, head: String, text: String, chip: String, done: Boolean) {
            val i = Intent(ctx, HudService::class.java)
                .putExtra(EXTRA_HEAD, head).putExtra(EXTRA_TEXT, text)
                .putExtra(EXTRA_CHIP, chip).putExtra(EXTRA_DONE, done)
            // 首发走 startForegroundService；已起走 startService
            runCatching { if (running) ctx.startService(i) else ctx.startForegroundService(i) }
                .onFailure { Diag.err("hud.start running=$running", it); if (!running) Hud.liveFailed() }
        }

        fun stop(ctx: Context) {
            // A no-op when not running. The flag is cleared before stopService, so a push() that
            // follows takes the startForegroundService path again.
            if (!running) return
            running = false
            runCatching { ctx.stopService(Intent(ctx, HudService::class.java)) }
                .onFailure { Diag.err("hud.stop", it) }
        }
    }
}
