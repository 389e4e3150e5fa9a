package app.beldevex.data

import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import app.beldevex.AppContextHolder
import app.beldevex.AppPending
import app.beldevex.MainActivity

/**
 * 自绘浮动胶囊：实况通知用不了、自家界面又不在前台时，浮在屏幕顶上画跟通知同一行进度。
 * 点它回到助理会话。render / stop 由 Hud 在主线程调；dim / undim / yieldTouch 哪个线程都行。
 */
object Island {
    private val handler = Handler(Looper.getMainLooper())
    private var view: TextView? = null
    private var params: WindowManager.LayoutParams? = null
    private var text = ""
    private var steps = 0
    private var startAt = 0L
    private var active = false

    fun render(text: String, steps: Int, startAt: Long, active: Boolean) {
        val ctx = AppContextHolder.ctx ?: return
        this.text = text; this.steps = steps; this.startAt = startAt; this.active = active
        if (view == null) {
            // 没有悬浮窗权限就不浮
            if (!Settings.canDrawOverlays(ctx)) { Diag.line("island 没有悬浮窗权限"); return }
            val v = TextView(ctx).apply {
                setTextColor(Color.WHITE); textSize = 13f; maxLines = 1
                setPadding(36, 16, 36, 16)
                background = GradientDrawable().apply { setColor(0xE6222222.toInt()); cornerRadius = 60f }
                setOnClickListener {
                    AppPending.actChat = "AI助理"
                    runCatching {
                        ctx.startActivity(Intent(ctx, MainActivity::class.java).addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
                    }
                }
            }
            val p = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT,
            ).apply { gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL; y = 48 }
            val ok = runCatching { ctx.getSystemService(WindowManager::class.java)!!.addView(v, p) }
                .onFailure { Diag.err("island.add", it) }.isSuccess
            if (!ok) return
            view = v; params = p
        }
        draw()
    }

    /** 进行中：进展原文 · 第几步 · 用时，每秒走一次表；收尾只留原文 */
    private fun draw() {
        val v = view ?: return
        handler.removeCallbacks(tick)
        if (!active) { v.text = text; return }
        val s = ((System.currentTimeMillis() - startAt) / 1000).coerceAtLeast(0)
        v.text = "$text · 第 ${steps.coerceAtLeast(1)} 步 · ${s / 60}:${"%02d".format(s % 60)}"
        handler.postDelayed(tick, 1000)
    }
    private val tick = Runnable { draw() }

    fun stop() {
        handler.removeCallbacks(tick)
        val v = view ?: return
        view = null; params = null
        runCatching { v.context.getSystemService(WindowManager::class.java)?.removeView(v) }
    }

    /** 变淡（不挡他看屏幕）/ 复原 */
    fun dim() { handler.post { view?.alpha = 0.3f } }
    fun undim() { handler.post { view?.alpha = 1f } }

    /** on = 让出触摸：点在胶囊上的手势直接落到下面的界面 */
    fun yieldTouch(on: Boolean) {
        handler.post {
            val v = view ?: return@post
            val p = params ?: return@post
            p.flags = if (on) p.flags or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            else p.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE.inv()
            runCatching { v.context.getSystemService(WindowManager::class.java)?.updateViewLayout(v, p) }
        }
    }
}
