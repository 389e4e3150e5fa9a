/*
 * Decides when a watched foreground app should get the confirmation window, and reports each
 * decision through onIntercept and onArm while Store holds passes, quota, pause and quiet-until
 * times. onForeground is the main entry: it debounces reports, settles stay time on an app switch,
 * then lets a live pass, a quota exemption, the splash quiet period, an already-open window or a
 * guard delay win before it intercepts. A delayed first prompt waits in awaitingPkg until the
 * caller invokes onPendingDue. onExpiryCheck rechecks a lapsed pass.
 */
package app.beldevex.gate

import app.beldevex.data.Hand
import app.beldevex.data.InAppTargets
import app.beldevex.data.Store

/**
 * 拦截判定的逻辑内核（onForeground / 挂起首弹 / 额度放行 / 停留结算）：不直接碰系统事件与窗口，
 * 全部经回调与调用方通信。
 */
class GateKeeper(
    private val store: Store,
    private val selfPackage: String,
    private val onIntercept: (pkg: String, round: Int, update: Boolean) -> Unit,
    private val onArm: (delayMs: Long) -> Unit = {},
) {
    // lastPkg and lastAt exist only for the debounce check in onForeground.
    private var lastPkg: String? = null
    private var lastAt = 0L
    // enteredAt and stayPkg are set and cleared together; while both are null no stay is being
    // timed, and settleStay does nothing.
    private var enteredAt: Long? = null
    private var stayPkg: String? = null
    var foregroundPkg: String? = null
        private set
    // 按 guard 延迟挂起的首弹：到点复核后才真弹。
    private var awaitingPkg: String? = null
    private var awaitingRound = 1

    fun onForeground(pkg: String?, now: Long) {
        if (pkg.isNullOrEmpty()) return
        if (store.paused || now < store.suppressUntil || Hand.busy) return
        // 同包 800ms 内重复上报：短路，只刷新时间
        if (pkg == lastPkg && now - lastAt < GateKeeper.DEBOUNCE_MS) {
            lastAt = now
            return
        }
        lastPkg = pkg
        lastAt = now
        val prev = foregroundPkg
        // Stay is settled only on a real switch, so a repeated report for the same package does
        // not cut the running stay.
        if (prev != null && prev != pkg) {
            settleStay(now)
            awaitingPkg = null   // 离开该包，挂起的首弹一并作废
        }
        foregroundPkg = pkg
        if (pkg == selfPackage || !store.isWatched(pkg)) return
        val pass = store.activePass(pkg)
        if (pass != null && now < pass.expiresAt) {
            if (enteredAt == null) { enteredAt = now; stayPkg = pkg }
            return
        }
        // 额度内免监督：直接开放行证
        if (quotaOpen(pkg, now)) return
        // A lapsed pass starts a new session only after 30 minutes. For example, at 31 minutes
        // past expiry it is closed and round goes back to 1, while at 10 minutes round becomes
        // pass.round + 1.
        val expired = pass != null && now - pass.expiresAt > NEW_SESSION_GAP_MS
        if (expired) store.closePass(pkg, "EXPIRED")
        val round = if (pass == null || expired) 1 else pass.round + 1
        // 确认窗弹出后 SPLASH_QUIET_MS 内不再拦截
        if (now - store.gateShownAt < GateKeeper.SPLASH_QUIET_MS) return
        // 确认窗仍在同一包上：更新现有窗，不另起一窗
        if (store.gateAlive && store.gatePkg == pkg) {
            onIntercept(pkg, round, true); return
        }
        // 开了 guard 延迟且为应用内范围目标：挂起首弹，到点由 onPendingDue 复核；否则立刻弹
        val delay = store.guardDelayMs
        if (delay > 0 && InAppTargets.isScoped(pkg)) {
            // Repeated reports while the prompt is parked do not re-arm the timer or change the
            // stored round.
            if (awaitingPkg != pkg) {   // 已挂起则不重算轮次
                awaitingPkg = pkg
                awaitingRound = round
                if (enteredAt == null) { enteredAt = now; stayPkg = pkg }   // 停留照常开始算
                onArm(delay)
            }
            return
        }
        onIntercept(pkg, round, false)
    }

    /** 挂起的延迟到点：复核仍在同一包前台且未被放行，才补弹首窗 */
    fun onPendingDue(now: Long) {
        val pkg = awaitingPkg ?: return
        awaitingPkg = null
        // The parked prompt is consumed first, so a later due call without a new onForeground does
        // nothing.
        if (store.paused || now < store.suppressUntil || foregroundPkg != pkg) return
        val pass = store.activePass(pkg)
        if (pass != null && now < pass.expiresAt) return   // 中途被放行了 → 不弹
        if (now - store.gateShownAt < GateKeeper.SPLASH_QUIET_MS) return   // 确认窗刚弹过 → 别再叠一窗
        onIntercept(pkg, awaitingRound, false)
    }

    /** 放行到期定时检查：仍在该包前台且不在额度内 → 再拦截（确认窗仍在该包上则更新） */
    fun onExpiryCheck(pkg: String, now: Long) {
        if (store.paused || foregroundPkg != pkg) return
        val pass = store.activePass(pkg) ?: return
        if (now < pass.expiresAt) return   // 已续期或放行，放过
        if (quotaOpen(pkg, now)) return    // 额度内免监督优先
        onIntercept(pkg, pass.round + 1, store.gateAlive && store.gatePkg == pkg)
    }

    /** 额度内免监督：按剩余额度开一张 1–60 分钟的放行证。true=已放行。 */
    private fun quotaOpen(pkg: String, now: Long): Boolean {
        // 额度按整个应用记（管理页存在归属包名下），应用内页面也读它
        val base = InAppTargets.basePkg(pkg)
        val q = store.quota(base)
        if (q.none || !q.exempt) return false
        val used = store.usedMs(base)
        // Each limit that is 0 counts as unlimited. For example, dayMin 30 with 25 minutes used
        // and weekMin 0 gives rem = 300000 ms, so a 5-minute pass is issued.
        val rem = minOf(
            if (q.dayMin > 0) q.dayMin * 60_000L - used[0] else Long.MAX_VALUE,
            if (q.weekMin > 0) q.weekMin * 60_000L - used[1] else Long.MAX_VALUE,
        )
        if (rem <= 0) return false
        settleStay(now)   // 先结算此前的停留
        // For example, rem = 61000 gives (61000 + 59999) / 60000 = 2 minutes.
        val minutes = ((rem + 59_999) / 60_000).toInt().coerceIn(1, 60)   // 向上取整到分钟
        val round = (store.activePass(pkg)?.round ?: 0)
        store.issuePass(pkg, round + 1, null, Store.QUOTA_PURPOSE, minutes, now)
        // 停留从此刻重新计
        enteredAt = now; stayPkg = pkg
        store.suppressUntil = now + GateKeeper.RELEASE_QUIET_MS   // 放行后静默一段，避免立刻再拦
        return true
    }

    /** 放行证已开：停留从此刻重新计，并进入放行后静默期。 */
    fun onPassIssued(pkg: String, now: Long) {
        awaitingPkg = null   // 挂起的首弹作废
        foregroundPkg = pkg; enteredAt = now; stayPkg = pkg
        store.suppressUntil = now + GateKeeper.RELEASE_QUIET_MS
    }

    fun onAbandon(
        pkg: String, round: Int, now: Long,
        reason: String = "", kind: String = "ABANDON",
    ) {
        store.addAbandon(pkg, round, now, reason, kind)
        store.closePass(pkg, kind)
        awaitingPkg = null   // 挂起的首弹作废
        enteredAt = null; stayPkg = null
        store.suppressUntil = now + GateKeeper.ABANDON_QUIET_MS
    }

    fun onScreenOff(now: Long) {
        settleStay(now)
        foregroundPkg = null
        awaitingPkg = null
    }

    fun settleNow(now: Long) = settleStay(now)

    private fun settleStay(now: Long) {
        val enter = enteredAt ?: return
        val pkg = stayPkg ?: return
        // A clock that moves backwards yields 0, and nothing is recorded.
        val dt = (now - enter).coerceAtLeast(0)
        if (dt > 0) store.addStay(pkg, dt)
        enteredAt = null
        stayPkg = null
    }

    companion object {
        const val DEBOUNCE_MS = 800L
        const val NEW_SESSION_GAP_MS = 30 * 60_000L
        const val ABANDON_QUIET_MS = 800L
        const val RELEASE_QUIET_MS = 3_000L   // 放行后的免拦静默期
        const val SPLASH_QUIET_MS = 1_200L    // 确认窗弹出后的免拦期
    }
}
