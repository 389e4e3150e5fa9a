/*
 * Tracks one task's progress from any thread. The public calls only change volatile state and then
 * post push() to the main looper, so every push runs in order on the main thread. push() derives
 * from want, linger and selfFront whether anything should be visible. It checks once per flow
 * whether Live is supported. It then routes a live notification through HudService and clears
 * Island, or stops the service and notification and draws Island only while the app's own UI is
 * hidden. head() and act() build the step-counter title from steps and text.
 */
package app.beldevex.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.beldevex.AppContextHolder

/** 任务进度 HUD：优先走系统实况/常驻通知（前台服务）；不支持时退回自绘浮动胶囊 */
object Hud {

    private val handler = Handler(Looper.getMainLooper())
    @Volatile private var want = false
    @Volatile private var text = ""
    // 结果收尾态：流程结束后保留一张「点开看结果」卡，直到自家界面回到前台
    @Volatile private var linger = false
    // 自家界面是否在前台
    @Volatile private var selfFront = true
    // 进度：每条进展算一步
    @Volatile private var steps = 0
    @Volatile private var startAt = 0L
    /**
     * Tri-state: null means untested. It is filled lazily in push(), and show() turns false back
     * into null so each new flow retests.
     */
    @Volatile private var liveOk: Boolean? = null   // 本机实况通知是否可用（懒测一次）

    /** 流程开始：点亮提示 */
    fun show(msg: String) {
        want = true; linger = false; text = msg
        steps = 0; startAt = System.currentTimeMillis()
        // Reset so that probeOnce() fires once per flow, not once per process.
        verified = false
        if (liveOk == false) liveOk = null  // 上次测不通则重测
        handler.post { push() }
    }

    /** 滚动一条进展 = 一步。空白/未开场忽略 */
    fun update(msg: String) {
        val t = msg.trim()
        // Calls before show() or after hide()/finish() are dropped, so steps only counts progress
        // inside an active flow.
        if (t.isEmpty() || !want) return
        text = t; steps++
        handler.post { push() }
    }

    /** 流程结束：收掉进度提示，不进入结果引导态 */
    fun hide() {
        want = false; linger = false
        handler.post { push() }
    }

    /** 流程结束：进入结果引导态 */
    fun finish(msg: String = "点开看结果") {
        want = false; linger = true; text = msg
        handler.post { push() }
    }

    /** 自家界面前后台切换；回到前台时结束结果引导态 */
    fun selfVisible(v: Boolean) {
        if (selfFront == v) return
        selfFront = v
        if (v) linger = false
        handler.post { push() }
    }

    /** 前台服务起不来：本轮退回自绘胶囊 */
    fun liveFailed() { liveOk = false; handler.post { push() } }

    fun yieldTouch(on: Boolean) = Island.yieldTouch(on)

    fun dim() { Island.dim() }
    fun undim() { Island.undim() }

    private fun push() {
        val ctx = AppContextHolder.ctx ?: return
        // Example: after finish() with the app in front, live is false and everything is cleared.
        // Once selfVisible(false) arrives, linger is still true, so live becomes true and the
        // result card shows until selfVisible(true) resets linger.
        val live = want || (linger && !selfFront)   // 进度态，或自家界面不在前台时的结果引导态
        Diag.line("hud push want=$want linger=$linger self=$selfFront live=$live ok=$liveOk v=$verified")
        if (!live) {
            // When the service is running, stopping it removes its notification through
            // onDestroy's STOP_FOREGROUND_REMOVE. Otherwise Live.clear removes any leftover
            // notification directly.
            if (HudService.running()) HudService.stop(ctx) else Live.clear(ctx)
            Island.stop(); return
        }
        if (liveOk == null) liveOk = Live.supported(ctx)
        if (liveOk == true) {
            // 实况通知通道：经前台服务发出，收尾时标记 done
            HudService.push(ctx, head(), line(), head(), !want)
            Island.stop()  // 实况通知接管，浮动胶囊清场
            probeOnce()    // 首次 push 后检查一次是否被提升
            return
        }
        // 降级：撤掉前台服务与实况通知，改用自绘胶囊
        HudService.stop(ctx)
        Live.clear(ctx)
        // 自家界面在前台时不浮胶囊
        if (!selfFront) Island.render(line(), steps, startAt, want)
        else Island.stop()
    }

    // 探针：每轮只检查一次实况通知是否被提升
    @Volatile private var verified = false
    private fun probeOnce() {
        // The flag is set before the delayed post, so repeated pushes in one flow schedule a
        // single probe.
        if (verified) return; verified = true
        handler.postDelayed({
            val ctx = AppContextHolder.ctx ?: return@postDelayed
            // After 4 seconds the probe is skipped if the flow was hidden in the meantime. It only
            // logs, and it never changes liveOk.
            if (!(want || linger)) return@postDelayed   // 已撤则不测
            Diag.line("live 提升=${Live.promoted(ctx)} can=${Live.canPromote(ctx)}")
        }, 4000)
    }

    // 预估总步数；实际步数超出后改报实数
    private const val EST_STEPS = 7

    private fun head(): String {
        if (!want) return "已完成"
        val base = steps.coerceAtLeast(1)
        // Examples: steps 0 gives base 1 and "1/7"; steps 3 gives "3/7"; steps 9 exceeds 7, so
        // total becomes 10 and it shows "9/10". The total always stays one ahead of the real
        // count.
        val total = if (base > EST_STEPS) base + 1 else EST_STEPS
        val act = act()
        return if (act.isEmpty()) "$base/$total" else "$base/$total $act"
    }
    private fun act(): String {
        val t = text.trim()
        // Strips a leading "正在" and the 「」 brackets, then keeps at most 7 characters as a short
        // action label after the counter.
        return if (t.isEmpty()) "" else
            t.removePrefix("正在").replace("「", "").replace("」", "").take(7)
    }
    // 通知/胶囊正文：直接用进展原文
    private fun line(): String = text.ifBlank { "AI 正在干活" }
}
