package app.beldevex.gate

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import app.beldevex.BeldevexApp
import app.beldevex.alt.ActionActivity
import app.beldevex.data.InAppTargets
import app.beldevex.data.ReasonJudge
import app.beldevex.data.Store
import app.beldevex.log.Chats
import app.beldevex.targetLabel
import app.beldevex.ui.BeldevexTheme
import app.beldevex.ui.applyTheme
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 闸门。写了原因（及时长）才发通行证。
 * 后台突破：onStop 延迟 400ms 看前台。仍在目标里=被划走，立刻拉回；已切走=记一次突破并关掉闸门。
 */
class GateActivity : ComponentActivity() {
    lateinit var store: Store
    var pkg = ""
    private var round = 1
    private var t0 = 0L

    var appLabel = ""
    private var todayCount = 0
    private var todayMinutes = 0L
    private var firstPurpose = ""
    private var firstMinutes = 0
    private var lastLine = ""
    private var avgMinutes = 0L

    private var handled = false
    private var mySeq = 0L
    private val ui = Handler(Looper.getMainLooper())


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = (application as BeldevexApp).store
        pkg = intent.getStringExtra(EXTRA_PKG) ?: ""
        round = intent.getIntExtra(EXTRA_ROUND, 1)
        t0 = intent.getLongExtra(EXTRA_T0, 0L)
        if (t0 > 0) Log.i(TAG, "gate create +${System.currentTimeMillis() - t0}ms")
        // Each instance takes the next sequence number. The later gateSeq checks let only the
        // newest gate clear the shared gate state.
        mySeq = store.gateSeq + 1
        store.gateSeq = mySeq
        store.gateAlive = true
        store.gateShownAt = System.currentTimeMillis()
        store.gatePkg = pkg
        appLabel = targetLabel(pkg)
        // The +1 counts the attempt in progress.
        todayCount = store.todayCountFor(pkg) + 1
        todayMinutes = store.todayMinutesFor(pkg)
        // 为什么这次 = 头一次申请的原因
        firstPurpose = store.activePass(pkg)?.let(store::rootPurposeOf) ?: ""
        firstMinutes = store.activePass(pkg)?.declaredMinutes ?: 0
        val lastPass = store.lastClosedPass(pkg)
        // Shown only for stays of a full minute or more. Minutes round down, so 150_000 ms shows
        // 2.
        if (lastPass != null && lastPass.stayMs >= 60_000) {
            val mins = lastPass.stayMs / 60_000
            val lp = lastPass.purposeText.trim()
            lastLine = if (lp.isNotEmpty()) "上次你说「$lp」，实际待了 ${mins} 分钟"
            else "上次你没写，实际待了 $mins 分钟"
        }
        avgMinutes = store.avgStayMinutes(pkg) ?: 0L

        WindowCompat.setDecorFitsSystemWindows(window, false)
        // 输入法弹出时按内容区缩放
        window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        applyTheme(this, store)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { leave(null) }
        })
        setContent {
            BeldevexTheme {
                // Remembered so recKey stays fixed for this screen and LaunchedEffect runs only
                // once.
                val recKey = remember { AltRecommend.cacheKey(store, appLabel, System.currentTimeMillis()) }
                val aiOn = store.aiPickAltOn && store.aiReady
                val cached = remember { AltRecommend.cached(recKey) }
                var aiPick by remember { mutableStateOf(cached) }
                // 没有缓存、也没被标记跳过时才现推
                var aiLoading by remember {
                    mutableStateOf(aiOn && cached == null && !AltRecommend.skip(recKey))
                }
                LaunchedEffect(recKey) {
                    if (aiLoading) {
                        // After 9 s without an answer aiPick becomes null and the loading state
                        // still ends.
                        aiPick = withTimeoutOrNull(9_000) { AltRecommend.byAi(store, appLabel, recKey) }
                        aiLoading = false
                    }
                }
                // 同一句理由只记一次校验日志
                val logged = remember { mutableSetOf<String>() }
                GateContent(
                    appLabel = appLabel,
                    round = round,
                    todayCount = todayCount,
                    todayMinutes = todayMinutes,
                    firstPurpose = firstPurpose,
                    firstMinutes = firstMinutes,
                    lastLine = lastLine,
                    avgMinutes = avgMinutes,
                    nightMode = store.nightLock && isNightNow(),
                    altPool = AltRecommend.pick(store, 3),
                    aiPick = aiPick,
                    altAiReady = aiOn,
                    aiLoading = aiLoading,
                    recommend = { asked -> AltRecommend.byAi(store, appLabel, recKey, asked) },
                    actions = store.customActions(),
                    onOpenAction = { label -> if (store.scriptOf(label) != null) store.markScriptShown(label) },
                    sameCount = { r -> store.purposeCount(pkg, r) },
                    judge = { raw ->
                        val v = if (store.aiReasonOn && store.aiReady)
                            ReasonJudge.judge(store.aiKey, appLabel, raw, store.recentPurposes(pkg), store.reasonPrompt)
                        else ReasonJudge.Verdict.Down
                        if (logged.add(raw)) {
                            when (v) {
                                is ReasonJudge.Verdict.Reject ->
                                    Chats.noteAi(
                                        store, "理由校验",
                                        "「$raw」" + (if (v.hint.isBlank()) "" else " · ${v.hint}"),
                                        app = appLabel, result = "未通过"
                                    )
                                ReasonJudge.Verdict.Ok ->
                                    Chats.noteAi(store, "理由校验", "「$raw」", app = appLabel, result = "通过")
                                else -> {}
                            }
                        }
                        v
                    },
                    submit = { r, m, quick -> submit(r, m, quick) },
                    leave = { alt -> if (alt == "不看了，直接退出") leave(null) else pursue(alt) },
                )
            }
        }
        if (t0 > 0) window.decorView.post {
            Log.i(TAG, "gate drawn +${System.currentTimeMillis() - t0}ms")
        }
    }

    override fun onStop() {
        super.onStop()
        // 只在真正摘下时才算突破，转了屏一律放过
        if (handled || isChangingConfigurations) return
        val seqAtStop = mySeq
        ui.postDelayed({
            // 只在真正被盖住时判突破
            if (handled || isFinishing || isChangingConfigurations || hasWindowFocus()) return@postDelayed
            // 已有更新的一代闸门，不归这一代管
            if (store.gateSeq != seqAtStop) return@postDelayed
            val appeared = System.currentTimeMillis()
            // 前台仍是目标应用：闸门被划走，拉回
            val disguised = currentForegroundPkg() == InAppTargets.basePkg(pkg)
            if (disguised && canPreempt(appeared)) {
                Log.i(TAG, "gate preempted by $pkg, relaunch")
                // Set before finish so onDestroy treats this as handled. The relaunched instance
                // claims gateAlive and gatePkg again in its own onCreate.
                handled = true
                store.gateAlive = false
                store.gatePkg = ""
                runCatching {
                    startActivity(
                        Intent(this, GateActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            .putExtra(EXTRA_PKG, pkg)
                            .putExtra(EXTRA_ROUND, round)
                            .putExtra(EXTRA_T0, appeared)
                    )
                }
                finish()
                return@postDelayed
            }
            Log.i(TAG, "gate abandoned by switching away: $pkg")
            store.addBypass(pkg, round, appeared)
            handled = true
            store.gateAlive = false
            store.gatePkg = ""
            finish()
        }, 400)
    }

    /**
     * 8 秒窗口内最多拉回 4 次，免得和目标应用没完没了地抢前台。
     */
    private fun canPreempt(now: Long): Boolean {
        // The window counts from its first relaunch, not the latest. Relaunches at 0, 2, 5 and 7 s
        // are allowed; one at 7.5 s is refused and recorded as a bypass; one at 8.1 s opens a
        // fresh window.
        if (now - store.preemptAt > 8_000) {
            store.preemptAt = now
            store.preemptCount = 0
        }
        if (store.preemptCount >= 4) return false
        store.preemptCount++
        return true
    }

    private fun currentForegroundPkg(): String? = runCatching {
        val usm = getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val now = System.currentTimeMillis()
        // Only the last 8 s of events are read. The last foreground or resumed event wins; no
        // events or any exception gives null.
        val ev = usm.queryEvents(now - 8_000, now)
        var pkg: String? = null
        // One Event object is refilled on every step instead of allocating per event.
        val e = UsageEvents.Event()
        while (ev.hasNextEvent()) {
            ev.getNextEvent(e)
            if (e.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND ||
                e.eventType == UsageEvents.Event.ACTIVITY_RESUMED) pkg = e.packageName
        }
        pkg
    }.getOrNull()

    override fun onDestroy() {
        // 只有最新一代闸门才放锁；被拉回替换掉的旧实例不得清掉新一代的状态
        if (store.gateSeq == mySeq) {
            store.gateAlive = false
            store.gatePkg = ""
        }
        // A configuration change is not logged as leaving without submitting.
        if (!handled && !isChangingConfigurations)
            Log.i(TAG, "gate destroyed without submit: $pkg")
        super.onDestroy()
    }

    private fun submit(reason: String, minutes: Int, quick: Boolean = false) {
        val now = System.currentTimeMillis()
        // A quick submit skips both the validator and the repeat check.
        if (!quick) {
            val vv = Validator.validate(reason)
            if (vv is Validator.Result.Reject) {
                store.addReject(pkg, reason, vv.reason, now)
                return
            }
            // A reason already used twice for this package is refused, so the third use is
            // rejected.
            if (store.purposeCount(pkg, reason) >= 2) {
                store.addReject(pkg, reason, "REPEAT_REASON", now)
                return
            }
        }
        // Set before issuing the pass so the delayed onStop check does not also record a bypass.
        handled = true
        store.issuePass(pkg, round, null, reason.trim(), minutes, now)
        (application as BeldevexApp).gateKeeper?.onPassIssued(pkg, now)
        finish()
    }

    /** alt 非空记为 ALTERNATIVE，否则记为 ABANDON */
    private fun leave(alt: String?) {
        // Repeated back presses or taps record only one abandon.
        if (handled) return
        handled = true
        val now = System.currentTimeMillis()
        val alted = !alt.isNullOrBlank()
        val kind = if (alted) "ALTERNATIVE" else "ABANDON"
        // 有 GateKeeper 时交给它记账，否则直接写库并关掉通行证
        (application as BeldevexApp).gateKeeper?.onAbandon(pkg, round, now, alt.orEmpty(), kind)
            ?: run {
                store.addAbandon(pkg, round, now, alt.orEmpty(), kind)
                store.closePass(pkg, kind)
            }
        // 回到桌面
        runCatching {
            startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        finish()
    }

    /** 转去做另一件事：打开替代行动页 */
    private fun pursue(label: String) {
        if (handled) return
        handled = true
        // Cleared here because the action page replaces the gate without recording an abandon.
        store.gateAlive = false
        store.gatePkg = ""
        runCatching {
            startActivity(Intent(this, ActionActivity::class.java)
                .putExtra("extra_label", label)
                .putExtra(EXTRA_PKG, pkg)
                .putExtra(EXTRA_ROUND, round))
        }
        finish()
    }

    companion object {
        const val EXTRA_PKG = "extra_pkg"
        const val EXTRA_ROUND = "extra_round"
        const val EXTRA_T0 = "extra_t0"
        private const val TAG = "Beldevex"
    }
}
