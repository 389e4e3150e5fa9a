/*
 * Times how long each foreground app stays in continuous use and, once a configured number of
 * minutes is passed, posts a notification offering to add that app to the block list. onForeground
 * and onScreenOff keep a per-package session map and the one package currently being timed. tick
 * is called periodically. When nothing is being timed, it first polls foreground(). It then checks
 * the threshold, the repeat gap recorded in Store, the exclusions and notification permission
 * before posting. A warning is only recorded through markWarned after notify succeeds, so a failed
 * post is retried on a later tick.
 */
package app.beldevex.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import app.beldevex.MainActivity
import app.beldevex.R
import app.beldevex.data.InAppTargets
import app.beldevex.data.Store
import app.beldevex.settings.appNameOf

/**
 * 用久提醒：前台应用连续使用超过设定分钟数、且不在拦截名单里时，发一条通知问要不要也拦上。
 */
class UsageWatch(
    private val ctx: Context,
    private val store: Store,
    private val selfPackage: String,
    private val homePackage: String?,
    private val foreground: () -> String?,
) {
    companion object {
        private const val TAG = "Beldevex"
        const val TICK_MS = 15_000L
        const val CHANNEL = "usage_warn2"
        private const val LEGACY_CHANNEL = "usage_warn"
        // 离开后在这段时间内回来，仍算同一段会话。
        private const val GRACE_MS = 3 * 60_000L
        // 同一个应用两次提醒的最短间隔。
        private const val REPEAT_GAP_MS = 2 * 3600_000L
        private const val SYSTEM_UI = "com.android.systemui"
    }

    /**
     * since marks the session start and is what elapsed use is measured from; lastAt is the last
     * moment the package was seen in front and is compared against GRACE_MS.
     */
    private class Sess(var since: Long, var lastAt: Long)

    private val sess = HashMap<String, Sess>()
    private var cur: String? = null        // 当前正在计时的前台包
    private val worthy = HashMap<String, Boolean>()  // 有启动入口 = 正经应用，没有的不提醒
    // 本段会话里已经越过阈值的包，只用来让日志每段会话只打一次；新会话开始时移出。
    private val said = HashSet<String>()

    /** 前台包变了。自己/桌面 = 离开计时；首次出现或离开超过宽限期 = 开始新会话。 */
    fun onForeground(pkg: String?, now: Long) {
        if (pkg.isNullOrEmpty() || pkg == SYSTEM_UI) return
        if (pkg == selfPackage || pkg == homePackage) {
            // Stamping lastAt when switching to this app or the launcher makes the grace period
            // count from the moment the user left.
            cur?.let { sess[it]?.lastAt = now }
            cur = null
            return
        }
        if (pkg == cur) { sess[pkg]?.lastAt = now; return }
        cur?.let { sess[it]?.lastAt = now }           // 记下刚离开的包最后在前台的时刻
        val s = sess[pkg]
        // Example: leaving at minute 0 and returning at minute 2 stays within the three-minute
        // grace, so since is kept; returning at minute 4 restarts the count from now.
        if (s == null || now - s.lastAt > GRACE_MS) {
            sess[pkg] = Sess(now, now)                 // 新会话，或上次出去太久
            said.remove(pkg)
            Log.i(TAG, "start $pkg")
        } else s.lastAt = now                          // 只是暂时切走又回来，接着之前的
        cur = pkg
        // Pruning only runs here, after a switch to a different package.
        prune(now)
    }

    /** 灭屏：记下当前包的最后时刻，停止计时。 */
    fun onScreenOff(now: Long) {
        cur?.let { sess[it]?.lastAt = now }
        cur = null
    }

    /** 定时调用：当前会话超过阈值时发提醒。 */
    fun tick(now: Long) {
        // 没有正在计时的包时，主动查一次前台包补上。
        if (cur == null) {
            val fg = runCatching { foreground() }.getOrNull()
            // These filters match what onForeground ignores, so polling only starts timing for an
            // ordinary app.
            if (!fg.isNullOrEmpty() && fg != SYSTEM_UI && fg != selfPackage && fg != homePackage) onForeground(fg, now)
        }
        val p = cur ?: return
        if (!store.usageWarnOn || store.paused) return
        val s = sess[p] ?: return
        val used = now - s.since
        // used counts from since, so short gaps spent away within the grace period still count as
        // use; a usageWarnMin of 30 means 1,800,000 ms.
        if (used < store.usageWarnMin * 60_000L) return

        // add returns true only once per session, so the hit and skip logs appear once per session
        // even though every check reruns on each tick.
        val first = said.add(p)
        if (first) Log.i(TAG, "hit $p used=${used / 60_000}m threshold=${store.usageWarnMin}m")
        // Another notification needs at least REPEAT_GAP_MS, two hours, since the time stored in
        // Store for this package.
        if (now - store.warnAt(p) < REPEAT_GAP_MS) {
            if (first) Log.i(TAG, "skip $p: warned recently")
            return
        }
        if (!shouldWarn(p)) { if (first) Log.i(TAG, "skip $p: excluded"); return }
        if (!canNotify()) { Log.w(TAG, "skip $p: notifications disabled"); return }
        // Integer division floors the value, so 95 minutes 59 seconds is reported as 95.
        val min = (used / 60_000).toInt()
        if (post(p, min)) {
            // 提醒没递出去就不记——否则 REPEAT_GAP 之内都没法补一次。
            store.markWarned(p, now)
            Log.i(TAG, "warned $p ${min}m")
        }
    }

    private fun shouldWarn(pkg: String): Boolean {
        if (pkg == selfPackage || pkg == homePackage || pkg == SYSTEM_UI) return false
        // 已在拦截名单里的不再提醒。
        if (store.watched().any { InAppTargets.basePkg(it) == pkg }) return false
        if (store.isQuiet(pkg)) return false
        // Launchability is cached for the object's lifetime; packages with no launch intent are
        // never warned about.
        return worthy.getOrPut(pkg) { ctx.packageManager.getLaunchIntentForPackage(pkg) != null }
    }

    private fun prune(now: Long) {
        // 到 40 条再清；只清离开超过 REPEAT_GAP_MS 且不是当前包的会话。
        if (sess.size < 40) return
        sess.entries.removeAll { now - it.value.lastAt > REPEAT_GAP_MS && it.key != cur }
    }

    private fun post(pkg: String, minutes: Int): Boolean {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return false
        ensureChannel(nm)
        val name = appNameOf(pkg)
        // 点开回到本应用，带上包名和时长作为建议。
        val i = Intent(ctx, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra(MainActivity.EXTRA_SUGGEST, pkg); putExtra(MainActivity.EXTRA_SUGGEST_MIN, minutes)
        }
        // Using the package hash as the request code keeps one PendingIntent per app, and
        // FLAG_UPDATE_CURRENT replaces its extras with the latest minutes.
        val pi = PendingIntent.getActivity(
            ctx, pkg.hashCode(), i,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val n = Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle("$name 连着用了 ${fmt(minutes)}")
            .setContentText("要不要也拦上？")
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .build()
        // Reusing the package hash as the notification id means a later warning for the same app
        // replaces the earlier one.
        return runCatching { nm.notify(pkg.hashCode(), n) }.isSuccess   // 没发上不返回成功，别把这次越线记成「已提醒」
    }

    // 查询本身出错时按可发处理。
    private fun canNotify(): Boolean = runCatching {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        nm != null && nm.areNotificationsEnabled()
    }.getOrDefault(true)

    private fun ensureChannel(nm: NotificationManager) {
        runCatching { nm.deleteNotificationChannel(LEGACY_CHANNEL) }   // 顺手清旧通道
        // 通道建好后设置由用户掌握，下面几行只在首次创建时生效。
        if (nm.getNotificationChannel(CHANNEL) != null) return
        // 默认重要性，不响铃不振动。
        val ch = NotificationChannel(CHANNEL, "用久了提醒", NotificationManager.IMPORTANCE_DEFAULT)
        ch.description = "没进拦截名单的应用用得久了，在这里提一句"
        ch.setShowBadge(true)
        ch.setSound(null, null)
        ch.enableVibration(false)
        nm.createNotificationChannel(ch)
    }

    /**
     * Example: 45 gives "45 分钟", 120 gives "2 小时", and 95 gives "1 小时 35 分钟".
     */
    private fun fmt(min: Int): String = when {
        min < 60 -> "$min 分钟"
        min % 60 == 0 -> "${min / 60} 小时"
        else -> "${min / 60} 小时 ${min % 60} 分钟"
    }
}
