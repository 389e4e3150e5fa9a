/*
 * Watches which app, or which in-app page, comes to the foreground and reports each window change
 * to GateKeeper and UsageWatch. GateKeeper gets the in-app page key where one is detected, while
 * UsageWatch always gets the plain package. All timers run on one main-looper handler. pendingDue
 * is rescheduled through the callback GateKeeper receives, expiry rechecks the foreground key when
 * its pass runs out, and tick drives UsageWatch at a fixed period. GateKeeper calls intercept when
 * the gate should appear. onServiceConnected builds both helpers, and onDestroy clears the shared
 * references and every posted callback.
 */
package app.beldevex.service

import android.accessibilityservice.AccessibilityService
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import androidx.core.content.ContextCompat
import app.beldevex.BeldevexApp
import app.beldevex.data.Hand
import app.beldevex.data.InAppTargets
import app.beldevex.gate.GateActivity
import app.beldevex.gate.GateKeeper

/**
 * 看前台是哪个应用（哪个页面）：窗口一变就报给 GateKeeper 和 UsageWatch。
 * GateKeeper 要拦时由这里弹出闸门；挂起的首弹、放行到期、灭屏和用久提醒的定时也都在这里。
 */
class GateAccessibilityService : AccessibilityService() {
    /**
     * Every runnable below is posted here, so all timed work runs on the main thread.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Both are null until onServiceConnected, and the ?. calls make earlier events or timers do
     * nothing.
     */
    private var keeper: GateKeeper? = null
    private var watch: UsageWatch? = null
    /**
     * There is one expiry runnable, so only one key's expiry is pending at a time, and this
     * records which key it is.
     */
    private var expiryPkg = ""

    /**
     * Kept as a single instance so the scheduler in onServiceConnected can remove an earlier
     * posting before adding a new one.
     */
    private val pendingDue = Runnable { keeper?.onPendingDue(System.currentTimeMillis()) }
    /**
     * After the check it rearms: if the key still has an active pass, for example a renewed one,
     * another check is posted; otherwise armExpiry posts nothing.
     */
    private val expiry = Runnable {
        keeper?.onExpiryCheck(expiryPkg, System.currentTimeMillis())
        armExpiry(expiryPkg)
    }
    /**
     * Reposts itself every TICK_MS, so it keeps running until onDestroy removes all callbacks.
     */
    private val tick = object : Runnable {
        override fun run() {
            watch?.tick(System.currentTimeMillis())
            ui.postDelayed(this, UsageWatch.TICK_MS)
        }
    }

    // 灭屏广播只能在运行时注册
    private val screenOff = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The same timestamp goes to both helpers so they agree on when the screen went off.
            val now = System.currentTimeMillis()
            keeper?.onScreenOff(now)
            watch?.onScreenOff(now)
        }
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        val app = application as BeldevexApp
        // The scheduler removes before posting, so a new delay replaces any pending one rather
        // than adding a second callback.
        val k = GateKeeper(app.store, packageName, ::intercept) { delayMs ->
            ui.removeCallbacks(pendingDue)
            ui.postDelayed(pendingDue, delayMs)
        }
        keeper = k
        // Published on the app so other code can reach the live keeper; onDestroy sets it back to
        // null.
        app.gateKeeper = k
        // The home package may be null if no launcher resolves, and the lambda reads the active
        // window's package fresh on each call.
        watch = UsageWatch(this, app.store, packageName, homePackage()) {
            rootInActiveWindow?.packageName?.toString()
        }
        ContextCompat.registerReceiver(this, screenOff, IntentFilter(Intent.ACTION_SCREEN_OFF),
            ContextCompat.RECEIVER_NOT_EXPORTED)
        // The first tick comes one period after connection, not at once.
        ui.postDelayed(tick, UsageWatch.TICK_MS)
        Hand.service = this
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        // This sees every event before the type filter below, not only window changes.
        Hand.onEvent?.invoke(event)
        if (event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val pkg = event.packageName?.toString() ?: return
        val now = System.currentTimeMillis()
        // 监督的若是应用里的某个页面（微信视频号等），报它的键
        val key = InAppTargets.detect(pkg, event.className?.toString().orEmpty())
            ?.let(InAppTargets::keyOf) ?: pkg
        keeper?.onForeground(key, now)
        watch?.onForeground(pkg, now)
        // Rearmed on every window change, so only the current foreground key's pass is watched.
        armExpiry(key)
    }

    /** 前台这个键有放行证时，到期那一刻复查一次。 */
    private fun armExpiry(pkg: String) {
        // Removed first, so switching to a key without a pass cancels the previous key's timer.
        ui.removeCallbacks(expiry)
        val pass = (application as BeldevexApp).store.activePass(pkg) ?: return
        // For example, a pass expiring 30 000 ms from now gives wait = 30000; a past expiry gives
        // a negative wait and nothing is posted, while zero posts at once.
        val wait = pass.expiresAt - System.currentTimeMillis()
        if (wait < 0) return
        expiryPkg = pkg
        ui.postDelayed(expiry, wait)
    }

    /** 弹闸门，跟 GateActivity 拉回自己一样；update 时交给开着的那一窗（onNewIntent）。 */
    private fun intercept(pkg: String, round: Int, update: Boolean) {
        // A failed start is swallowed, so no gate appears and no error reaches GateKeeper.
        runCatching {
            startActivity(
                Intent(this, GateActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(if (update) Intent.FLAG_ACTIVITY_SINGLE_TOP else Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .putExtra(GateActivity.EXTRA_PKG, pkg)
                    .putExtra(GateActivity.EXTRA_ROUND, round)
                    .putExtra(GateActivity.EXTRA_T0, System.currentTimeMillis())
            )
        }
    }

    /**
     * Resolves the default home activity; returns null when nothing resolves.
     */
    private fun homePackage(): String? = packageManager.resolveActivity(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY
    )?.activityInfo?.packageName

    override fun onInterrupt() {}

    override fun onDestroy() {
        Hand.service = null
        (application as BeldevexApp).gateKeeper = null
        // A null token removes every posted runnable: pendingDue, expiry and tick.
        ui.removeCallbacksAndMessages(null)
        // Unregistering a receiver that was never registered throws, which runCatching absorbs.
        runCatching { unregisterReceiver(screenOff) }
        super.onDestroy()
    }
}
