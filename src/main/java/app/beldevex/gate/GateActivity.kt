/*
 * Shows a full-screen gate in front of a target app and lets the user through only after they
 * submit a reason and a duration, or sends them on to an alternative action or the home screen.
 * GateActivity reads the package, round and start time from its intent, claims a generation number
 * in the shared Store and loads per-app stats. It passes these, plus callbacks, into the
 * GateContent composable. GateContent holds the form state: local validation, a debounced AI
 * verdict, cooldown timers and the alternative card driven by nextUnshown and askAlternative. Its
 * callbacks lead back to submit, leave or pursue, and each of these sets handled so that onStop
 * and onDestroy no longer treat the exit as a breakout.
 */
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
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import app.beldevex.BeldevexApp
import app.beldevex.alt.ActionActivity
import app.beldevex.alt.AltActions
import app.beldevex.alt.AltSpec
import app.beldevex.data.CustomAction
import app.beldevex.data.InAppTargets
import app.beldevex.data.ReasonJudge
import app.beldevex.data.Store
import app.beldevex.log.Chats
import app.beldevex.targetLabel
import app.beldevex.ui.Avatar
import app.beldevex.ui.BeldevexTheme
import app.beldevex.ui.DurationRow
import app.beldevex.ui.Gap
import app.beldevex.ui.OneLineTitle
import app.beldevex.ui.Palette
import app.beldevex.ui.PrimaryAction
import app.beldevex.ui.PurposeField
import app.beldevex.ui.QuoteBlock
import app.beldevex.ui.SubText
import app.beldevex.ui.applyTheme
import app.beldevex.ui.groupColor
import app.beldevex.ui.hairline
import java.util.Calendar
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 闸门。写了原因（及时长）才发通行证。
 * 后台突破：onStop 延迟 400ms 看前台。仍在目标里=被划走，立刻拉回；已切走=记一次突破并关掉闸门。
 */
class GateActivity : ComponentActivity() {
    /**
     * Assigned first in onCreate from the application object; every other method reads and writes
     * gate state through it, so nothing may use it before onCreate.
     */
    lateinit var store: Store
    /**
     * Target package from EXTRA_PKG, left empty when the extra is missing; it is the key for every
     * store lookup and for the relaunch intent.
     */
    var pkg = ""
    // State, so a gate that takes a new round through onNewIntent redraws for it.
    private var round by mutableIntStateOf(1)
    /**
     * Start timestamp from EXTRA_T0; the create and draw timings are logged only when it is
     * positive. A relaunch from onStop sets it to the moment the breakout check ran.
     */
    private var t0 = 0L

    var appLabel = ""
    /**
     * Counts this opening too: the store's count plus one, so the first open of the day shows 1.
     */
    private var todayCount = 0
    private var todayMinutes = 0L
    /**
     * Compose state, so readFirst called from onNewIntent redraws the quote and title.
     */
    private var firstPurpose by mutableStateOf("")
    private var firstMinutes by mutableIntStateOf(0)
    /**
     * Stays empty unless the last closed pass lasted at least a minute; GateContent hides the line
     * when it is empty.
     */
    private var lastLine = ""
    /**
     * Falls back to 0 when the store has no average, which hides the average hint because
     * GateContent requires at least 1.
     */
    private var avgMinutes = 0L

    /**
     * Set once the gate is resolved by submit, leave, pursue or the onStop check. After that, back
     * presses, a second leave or pursue, and the delayed breakout check all return early.
     */
    private var handled = false
    /**
     * Generation this instance claimed; comparing it with store.gateSeq keeps an older instance
     * from judging breakouts or clearing state owned by a newer gate.
     */
    private var mySeq = 0L
    /**
     * Main-thread handler, so the delayed onStop check runs on the same thread as the lifecycle
     * callbacks and the handled flag they share.
     */
    private val ui = Handler(Looper.getMainLooper())


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = (application as BeldevexApp).store
        pkg = intent.getStringExtra(EXTRA_PKG) ?: ""
        round = intent.getIntExtra(EXTRA_ROUND, 1)
        t0 = intent.getLongExtra(EXTRA_T0, 0L)
        if (t0 > 0) Log.i(TAG, "gate create +${System.currentTimeMillis() - t0}ms")
        // Claiming the next sequence number marks this instance as the newest gate: with gateSeq 6
        // this gate takes 7, and a still-pending onStop check from gate 6 then bails out.
        mySeq = store.gateSeq + 1
        store.gateSeq = mySeq
        store.gateAlive = true
        // gateAlive, gateShownAt and gatePkg are published in the store; they are reset when this
        // gate resolves, or in onDestroy only if this is still the newest generation.
        store.gateShownAt = System.currentTimeMillis()
        store.gatePkg = pkg
        appLabel = targetLabel(pkg)
        todayCount = store.todayCountFor(pkg) + 1
        todayMinutes = store.todayMinutesFor(pkg)
        // Runs before setContent so the first composition already has the original purpose and
        // minutes.
        readFirst()
        val lastPass = store.lastClosedPass(pkg)
        // Worked: stayMs 150_000 gives mins 2 by integer division; a stay under 60_000 leaves
        // lastLine empty.
        if (lastPass != null && lastPass.stayMs >= 60_000) {
            val mins = lastPass.stayMs / 60_000
            val lp = lastPass.purposeText.trim()
            lastLine = if (lp.isNotEmpty()) "上次你说「$lp」，实际待了 ${mins} 分钟"
            else "上次你没写，实际待了 $mins 分钟"
        }
        avgMinutes = store.avgStayMinutes(pkg) ?: 0L

        // Draws edge to edge; GateContent applies status bar, navigation bar and IME padding
        // itself.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // 输入法弹出时按内容区缩放
        window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        applyTheme(this, store)
        // Back does not return to the target app: it goes through leave(null), which records
        // ABANDON and opens the home screen.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { leave(null) }
        })
        setContent {
            BeldevexTheme {
                // Remembered, so the key and its timestamp are fixed for the life of this
                // composition and the effect below runs once.
                val recKey = remember { AltRecommend.cacheKey(store, appLabel, System.currentTimeMillis()) }
                val aiOn = store.aiPickAltOn && store.aiReady
                val cached = remember { AltRecommend.cached(recKey) }
                var aiPick by remember { mutableStateOf(cached) }
                // 没有缓存、也没被标记跳过时才现推
                var aiLoading by remember {
                    mutableStateOf(aiOn && cached == null && !AltRecommend.skip(recKey))
                }
                // If the request takes longer than PICK_TIMEOUT_MS, aiPick becomes null and the
                // card falls back to the plain candidate list; aiLoading is cleared either way.
                LaunchedEffect(recKey) {
                    if (aiLoading) {
                        aiPick = withTimeoutOrNull(PICK_TIMEOUT_MS) { AltRecommend.byAi(store, appLabel, recKey) }
                        aiLoading = false
                    }
                }
                // 同一句理由只记一次校验日志
                val logged = remember { mutableSetOf<String>() }
                // nightLocked is re-evaluated against the clock on each recomposition of this
                // block, not only at creation.
                GateContent(
                    label = appLabel,
                    round = round,
                    todayCount = todayCount,
                    todayMinutes = todayMinutes,
                    firstPurpose = firstPurpose,
                    firstMinutes = firstMinutes,
                    lastLine = lastLine,
                    avgMinutes = avgMinutes,
                    nightLocked = store.nightLock && isNightNow(),
                    recommended = AltRecommend.pick(store, 3),
                    aiPick = aiPick,
                    aiConfigured = aiOn,
                    aiLoading = aiLoading,
                    onShuffleAsk = { asked -> AltRecommend.byAi(store, appLabel, recKey, asked) },
                    custom = store.customActions(),
                    onScriptShown = { label -> if (store.scriptOf(label) != null) store.markScriptShown(label) },
                    repeatCount = { r -> store.purposeCount(pkg, r) },
                    judge = { raw ->
                        val v = if (store.aiReasonOn && store.aiReady)
                            ReasonJudge.judge(store.aiKey, appLabel, raw, store.recentPurposes(pkg), store.reasonPrompt)
                        else ReasonJudge.Verdict.Down
                        if (logged.add(raw)) {
                            // Only Reject and Ok are logged, and only the first time each raw text
                            // is seen, because logged.add returns false for repeats. Down,
                            // returned when AI reason checks are off or not ready, is passed
                            // through unlogged; being non-null, it still lets GateContent enable
                            // submit.
                            when (v) {
                                is ReasonJudge.Verdict.Reject ->
                                    Chats.noteAi(
                                        store, "理由校验",
                                        "「$raw」" + (if (v.hint.isBlank()) "" else " · ${v.hint}"),
                                        target = appLabel, pick = "未通过"
                                    )
                                ReasonJudge.Verdict.Ok ->
                                    Chats.noteAi(store, "理由校验", "「$raw」", target = appLabel, pick = "通过")
                                else -> {}
                            }
                        }
                        v
                    },
                    onSubmit = { r, m, quick -> submit(r, m, quick) },
                    onAlternative = { alt -> if (alt == EXIT_CARD) leave(null) else pursue(alt) },
                )
            }
        }
        // The posted runnable runs after the decor view is attached and laid out, so the logged
        // delay covers the first draw.
        if (t0 > 0) window.decorView.post {
            Log.i(TAG, "gate drawn +${System.currentTimeMillis() - t0}ms")
        }
    }

    /** GateKeeper 的 update：确认窗还开着时同一包的新一轮交给这一窗，不另起一窗。 */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Keeps the current round when the new intent has no EXTRA_ROUND; because round is Compose
        // state, the screen switches to the repeat layout.
        round = intent.getIntExtra(EXTRA_ROUND, round)
        readFirst()
    }

    /** 为什么这次 = 头一次申请的原因 */
    private fun readFirst() {
        // Each line reads activePass on its own; with no active pass the quote falls back to an
        // empty string and firstMinutes to 0.
        firstPurpose = store.activePass(pkg)?.let(store::rootPurposeOf) ?: ""
        firstMinutes = store.activePass(pkg)?.declaredMinutes ?: 0
    }

    override fun onStop() {
        super.onStop()
        // 只在真正摘下时才算突破，转了屏一律放过
        if (handled || isChangingConfigurations) return
        // Captured now so that the delayed check can tell whether a newer gate took over during
        // the wait.
        val seqAtStop = mySeq
        ui.postDelayed({
            // 只在真正被盖住时判突破
            if (handled || isFinishing || isChangingConfigurations || hasWindowFocus()) return@postDelayed
            // 已有更新的一代闸门，不归这一代管
            if (store.gateSeq != seqAtStop) return@postDelayed
            // This single timestamp is used for the preempt window, as the relaunch's EXTRA_T0 and
            // as the time of a recorded bypass.
            val appeared = System.currentTimeMillis()
            // 前台仍是目标应用：闸门被划走，拉回
            val targetInFront = currentForegroundPkg() == InAppTargets.basePkg(pkg)
            // Once canPreempt refuses, the flow falls through to the bypass branch below, so a
            // target that keeps taking the foreground ends in a recorded bypass.
            if (targetInFront && canPreempt(appeared)) {
                Log.i(TAG, "gate preempted by $pkg, relaunch")
                // Releases the gate before starting the replacement; the new instance's onCreate
                // sets these again with a higher gateSeq, so this instance's onDestroy leaves them
                // alone.
                handled = true
                store.gateAlive = false
                store.gatePkg = ""
                runCatching {
                    // NEW_TASK plus CLEAR_TASK starts the gate in a fresh task, carrying the same
                    // package and round.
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
            // Reached only when the gate lost focus to something other than the target; the gate
            // is then closed instead of relaunched.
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
        // The window and count live in the store, so they span relaunched instances. Worked: with
        // preemptAt 0, a call at 10_000 resets the window; calls at 10_000 through 13_000 raise
        // the count to 4, one at 15_000 returns false, and one at 18_001 opens a new window.
        if (now - store.preemptAt > 8_000) {
            store.preemptAt = now
            store.preemptCount = 0
        }
        if (store.preemptCount >= 4) return false
        store.preemptCount++
        return true
    }

    /**
     * Keeps the package of the last MOVE_TO_FOREGROUND or ACTIVITY_RESUMED event from the past 8
     * seconds, in stream order. Returns null when there is no such event or when anything in the
     * block throws.
     */
    private fun currentForegroundPkg(): String? = runCatching {
        val usm = getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val now = System.currentTimeMillis()
        val ev = usm.queryEvents(now - 8_000, now)
        var pkg: String? = null
        // One Event object is reused; getNextEvent overwrites it on every pass.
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
        // Only logs; the gate state itself is released above or was already released by the path
        // that set handled.
        if (!handled && !isChangingConfigurations)
            Log.i(TAG, "gate destroyed without submit: $pkg")
        super.onDestroy()
    }

    /**
     * When quick is true, local validation and the repeat check are skipped. Otherwise a rejection
     * is recorded with addReject and the method returns without setting handled, so the gate stays
     * open.
     */
    private fun submit(reason: String, minutes: Int, quick: Boolean = false) {
        val now = System.currentTimeMillis()
        if (!quick) {
            val vv = Validator.validate(reason)
            if (vv is Validator.Result.Reject) {
                store.addReject(pkg, reason, vv.reason, now)
                return
            }
            // Same threshold as isRepeat in GateContent: a reason already written twice today is
            // refused the third time.
            if (store.purposeCount(pkg, reason) >= 2) {
                store.addReject(pkg, reason, "REPEAT_REASON", now)
                return
            }
        }
        // Set before the pass is issued, so a stop caused by finish() is not judged as a breakout.
        handled = true
        // The raw reason is used for the checks above, and its trimmed form is stored.
        store.issuePass(pkg, round, null, reason.trim(), minutes, now)
        (application as BeldevexApp).gateKeeper?.onPassIssued(pkg, now)
        finish()
    }

    /** alt 非空记为 ALTERNATIVE，否则记为 ABANDON */
    private fun leave(alt: String?) {
        // Guards against a double exit, such as a back press after the exit text was tapped.
        if (handled) return
        handled = true
        val now = System.currentTimeMillis()
        // A null or blank alt gives ABANDON.
        val alted = !alt.isNullOrBlank()
        val kind = if (alted) "ALTERNATIVE" else "ABANDON"
        // 有 GateKeeper 时交给它记账，否则直接写库并关掉通行证
        (application as BeldevexApp).gateKeeper?.onAbandon(pkg, round, now, alt.orEmpty(), kind)
            ?: run {
                // This fallback runs only when the app has no gateKeeper; otherwise onAbandon
                // receives the same arguments.
                store.addAbandon(pkg, round, now, alt.orEmpty(), kind)
                store.closePass(pkg, kind)
            }
        // 回到桌面
        runCatching {
            // Going home keeps the target app from being left in front once the gate finishes.
            startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        finish()
    }

    /** 转去做另一件事：打开替代行动页 */
    private fun pursue(label: String) {
        if (handled) return
        handled = true
        // Releases gateAlive and gatePkg right away, whereas leave relies on onDestroy for that.
        store.gateAlive = false
        store.gatePkg = ""
        runCatching {
            // Passes the chosen label under a literal key next to the gate's own package and round
            // extras.
            startActivity(Intent(this, ActionActivity::class.java)
                .putExtra("extra_label", label)
                .putExtra(EXTRA_PKG, pkg)
                .putExtra(EXTRA_ROUND, round))
        }
        finish()
    }

    /**
     * Extra keys read by onCreate and onNewIntent; the breakout relaunch in onStop writes them
     * too.
     */
    companion object {
        const val EXTRA_PKG = "extra_pkg"
        const val EXTRA_ROUND = "extra_round"
        const val EXTRA_T0 = "extra_t0"
        private const val TAG = "Beldevex"
    }
}


/**
 * 闸门理由页主体：标题、替代方案卡、快速放纵、理由输入、时长选择，以及夜间锁或提交按钮。
 *
 * 第二次起（round > 1）标题为 "{分钟} 分钟到了"，附「你原来说」引用块和追问；
 * 首次为 "打开{app} 做什么？" 加今日概述。标题行的「退出」交给 onAlternative(EXIT_CARD)。
 */
@Composable
fun GateContent(
    label: String,
    round: Int,
    todayCount: Int,
    todayMinutes: Long,
    firstPurpose: String,
    firstMinutes: Int,
    /** 首次进入时概述下方的一行补充说明，空则不显示。 */
    lastLine: String,
    avgMinutes: Long,
    nightLocked: Boolean,
    /** 预排的替代方案 labels。 */
    recommended: List<String>,
    /** AI 首推；有则排在候选最前。 */
    aiPick: AltRecommend.Suggest?,
    aiConfigured: Boolean,
    aiLoading: Boolean,
    /** 用户点「换一个」：以已展示过的 labels 问模型要一个新建议，null 表示没给出。 */
    onShuffleAsk: suspend (List<String>) -> AltRecommend.Suggest?,
    /** 用户自建操作，和预排/目录一样进入候选。 */
    custom: List<CustomAction> = emptyList(),
    /** 卡上每呈现一条替代方案就报一次它的 label。 */
    onScriptShown: (String) -> Unit = {},
    /** 同一理由今天已写过的次数。 */
    repeatCount: (String) -> Int,
    /** AI 判定理由质量。 */
    judge: suspend (String) -> ReasonJudge.Verdict?,
    /** (写的话, 本次用多久分钟, 是否快速放纵) */
    onSubmit: (String, Int, Boolean) -> Unit,
    /** 做替代或退出：传入 label。 */
    onAlternative: (label: String) -> Unit,
) {
    // A round above 1 switches to the repeat title, a 5-minute default and shorter duration
    // choices.
    val repeatStrict = round > 1
    var text by remember { mutableStateOf("") }
    // 第二次起默认 5 分钟，首次 10 分钟。
    var minutes by remember { mutableIntStateOf(if (repeatStrict) 5 else 10) }
    var quick by remember { mutableStateOf(false) }   // 快速放纵：选了「废了，我就想刷」
    // 冷却倒计时（秒）：>0 时按钮禁用。
    var cool by remember { mutableIntStateOf(0) }
    // Ticks once a second for the life of the composition; cool stops at 0 and never goes
    // negative.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000)
            if (cool > 0) cool -= 1
        }
    }
    val placeholders = remember {
        listOf("例如：看看关注的博主有没有更新", "例如：回一下私信就退出来", "例如：找一下那家店叫什么名字")
    }
    var phIndex by remember { mutableIntStateOf(0) }
    // Cycles through the three placeholders every 3 seconds: 0, 1, 2, 0.
    LaunchedEffect(Unit) { while (true) { delay(3000); phIndex = (phIndex + 1) % placeholders.size } }

    // AI 质量判定（停笔 2 秒后才问）；本地校验没过或是快速放纵文案时不问。
    var verdict by remember { mutableStateOf<ReasonJudge.Verdict?>(null) }   // null=未判定
    var aiRejects by remember { mutableIntStateOf(0) }   // 被 AI 判「水」的累计次数
    // Each change of text restarts this effect and cancels the pending 2-second wait, so only text
    // left unchanged for 2 seconds reaches judge. Clearing verdict first also disables submit
    // until a new verdict arrives.
    LaunchedEffect(text) {
        verdict = null
        val input = text.trim()
        // The quick text is never judged; its submit path does not need a verdict.
        if (input.isEmpty() || input == QUICK_TEXT) return@LaunchedEffect
        if (Validator.validate(input) !is Validator.Result.Ok) return@LaunchedEffect
        delay(2000)
        val v = judge(input)
        // The count spans every text the user tries, not just the current one.
        if (v is ReasonJudge.Verdict.Reject) aiRejects += 1
        verdict = v
    }

    val vr = Validator.validate(text)
    // Short texts skip the repeat lookup: a trimmed length under 4 gives 0. The untrimmed text is
    // passed to repeatCount.
    val sameRepeat = if (text.trim().length >= 4) repeatCount(text) else 0
    val isRepeat = sameRepeat >= 2
    // Worked: the first two AI rejects raise aiRejects to 1 and 2 and are shown; the third makes
    // it 3, above AI_REJECT_MAX, so aiReject turns null and stops blocking submit.
    val aiReject = (verdict as? ReasonJudge.Verdict.Reject)?.takeIf { aiRejects <= AI_REJECT_MAX }

    // 候选：AI 首推 + 预排 + 自建 + 目录，去重。
    val shuffling = remember { mutableStateOf(false) }
    val aiSuggest = remember { mutableStateOf<AltRecommend.Suggest?>(null) }   // 「换一个」的 AI 结果；非 null 时覆盖当前项。
    val pickIndex = remember { mutableIntStateOf(0) }
    val shownSet = remember { mutableSetOf<String>() }   // 已展示过的 labels，换一个时喂给模型。
    val scope = rememberCoroutineScope()
    // distinct keeps first occurrences, so the AI pick stays at index 0 and duplicates in the
    // later lists are dropped.
    val candidates = remember(recommended, aiPick, custom) {
        (listOfNotNull(aiPick?.label) + recommended + custom.map { it.label } + AltActions.ordered).distinct()
    }
    // coerceAtLeast(1) avoids a zero modulo when candidates is empty; getOrNull then yields null,
    // and no card is drawn.
    val currentLabel = aiSuggest.value?.label ?: candidates.getOrNull(pickIndex.intValue % candidates.size.coerceAtLeast(1))
    val altSpec = currentLabel?.let { AltActions.resolve(it, custom) }
    // 卡上换了一条才上报。
    LaunchedEffect(altSpec?.label) { altSpec?.label?.let { onScriptShown(it) } }

    val altDismissed = aiReject != null   // 理由被 AI 回绝且未超次数
    val canSubmit = verdict != null || text.trim() == QUICK_TEXT   // 已有判定结果，或是快速放纵
    // Requires all three: the local check passes, the reason is not a repeat, and there is no AI
    // reject within the limit.
    val valid = vr is Validator.Result.Ok && !isRepeat && !altDismissed
    // Checks in order: empty text shows nothing, a repeat wins over validator hints, and TOO_SHORT
    // shows how many characters are missing. AI rejections are shown under the button instead.
    fun reasonMessage(): String {
        if (text.isEmpty()) return ""
        if (isRepeat) return "今天这个理由写过 $sameRepeat 次了，换一句"
        if (vr is Validator.Result.Reject) {
            if (vr.reason == "TOO_SHORT") return "再写 ${Validator.remaining(text)} 个字"
            return vr.hint
        }
        return ""
    }

    // 写出合格理由后强制等待 WAIT_SECONDS 秒（快速放纵另计）。
    LaunchedEffect(valid) { if (valid && !quick && cool == 0) cool = WAIT_SECONDS }

    // imePadding together with verticalScroll keeps the reason field reachable while the keyboard
    // is open.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Gap(18)
        if (repeatStrict) {
            // 引用的是用户自己之前写的话
            GateTitle("$firstMinutes 分钟到了") { onAlternative(EXIT_CARD) }
            Gap(16)
            SubText("你原来说：")
            Gap(8)
            // Shows a placeholder in parentheses when no earlier purpose was recorded.
            QuoteBlock(firstPurpose.ifBlank { "（没有记录）" })
            Gap(16)
            SubText("这 $firstMinutes 分钟你在做什么？", color = Palette.text)   // 追问比引用醒目
            Gap(10)
        } else {
            GateTitle("打开$label 做什么？") { onAlternative(EXIT_CARD) }
            Gap(10)
            // The minutes clause is dropped when nothing has been used today, e.g. count 3 with 0
            // minutes.
            val metaText = "今天第 $todayCount 次" + (if (todayMinutes > 0) "，已用 $todayMinutes 分钟" else "") + "。不如试试更有意思的"
            Text(text = metaText, color = Palette.text, fontSize = 15.sp, lineHeight = 22.sp)
            if (lastLine.isNotEmpty()) {
                Gap(6)
                Text(text = lastLine, color = Palette.faint, fontSize = 13.sp, lineHeight = 19.sp)
            }
            Gap(16)
        }

        // 替代方案卡：AI 加载中显示占位卡，否则显示当前候选。
        if (aiLoading) {
            AltLoadingCard()
            Gap(16)
        } else altSpec?.let { spec ->
            val why = aiSuggest.value?.why ?: if (pickIndex.intValue == 0) aiPick?.why ?: "" else ""
            val multi = candidates.size > 1
            val askingNow = shuffling.value
            AlternativeCard(
                spec = spec,
                why = why,
                onDo = { onAlternative(spec.label) },
                onShuffle = {
                    if (!shuffling.value) {
                        // The current label is marked as shown before moving on, so neither the
                        // fallback nor the model is steered back to it.
                        shownSet.add(spec.label)
                        if (!aiConfigured) {
                            // 未配 AI：直接顺延到下一条没展示过的。
                            aiSuggest.value = null
                            // Without AI, the next unshown candidate is chosen at once and any
                            // earlier AI shuffle result is dropped.
                            pickIndex.intValue = nextUnshown(candidates, shownSet, pickIndex)
                        } else {
                            // 超时或没给出：顺延到下一条没展示过的。
                            scope.launch {
                                askAlternative(shownSet, shuffling, candidates, pickIndex, onShuffleAsk, aiSuggest)
                            }
                        }
                    }
                },
                canShuffle = multi,
                asking = askingNow,
            )
            Gap(16)
        }

        // 快速放纵：一键写「废了，我就想刷」，等待改为 QUICK_SECONDS 秒。
        if (text.trim() != QUICK_TEXT) {
            // Fills in the quick text and starts a QUICK_SECONDS cooldown, replacing any cooldown
            // already running.
            QuickChip(QUICK_TEXT) {
                text = QUICK_TEXT
                quick = true
                cool = QUICK_SECONDS
            }
            Gap(8)
        }

        // Editing the text to anything other than the quick text turns quick off, which brings
        // back validation and verdict requirements.
        PurposeField(text, placeholders[phIndex], {
            text = it
            // 改写理由即取消快速放纵。
            if (it.trim() != QUICK_TEXT) quick = false
        }, minLines = 2)
        // The fixed 24 dp height keeps the layout from jumping as the message appears and
        // disappears.
        Box(modifier = Modifier.fillMaxWidth().height(24.dp), contentAlignment = Alignment.CenterStart) {
            val msg = reasonMessage()
            if (msg.isNotEmpty()) SubText(msg, color = Palette.faint)
        }

        Gap(16)
        SubText(if (repeatStrict) "再刷多久？" else "刷多久？", color = Palette.text)
        Gap(10)
        // The defaults set above, 5 and 10, are both in their lists, so one chip starts selected.
        val durations = if (repeatStrict) listOf(5, 10, 15) else listOf(5, 10, 20, 30)
        DurationRow(durations, minutes, { minutes = it })

        // 平均提示：过去 7 天平均时长长于本次选择时用警示色。
        if (avgMinutes >= 1) {
            Gap(8)
            // Worked: with an average of 12 and 10 chosen, the warning colour and extra clause
            // appear; choosing 20 shows the plain faint line.
            val tight = minutes < avgMinutes
            Text(
                text = "你过去 7 天平均待 $avgMinutes 分钟" + (if (tight) "，比你现在选的长" else ""),
                color = if (tight) Palette.warn else Palette.faint, fontSize = 13.sp,
            )
        }

        Gap(20)
        // The submit button is replaced entirely; the alternative card and the exit text above
        // still work.
        if (nightLocked) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(Palette.surface, RoundedCornerShape(8.dp))
                    .padding(horizontal = 14.dp, vertical = 14.dp),
            ) {
                Text("这个点了，不给进", color = Palette.warn, fontSize = 16.sp)
                Gap(4)
                Text("23:00–6:00 关着。想做点别的就点上面那张卡，要不就按右上角退出，明早再说。", color = Palette.faint, fontSize = 13.sp, lineHeight = 19.sp)
            }
        } else {
            // 冷却中按钮上带剩余秒数；被 AI 回绝时不带。
            val baseLabel = if (repeatStrict) "继续" else "确认，进去"
            // Worked: quick with cool 12 shows the quick text plus 12s; not quick with cool 7
            // shows the base label plus 7s; cool 0 or an AI rejection shows the base label alone.
            val primaryLabel = if (quick) "$QUICK_TEXT${if (cool > 0) " ${cool}s" else ""}" else if (altDismissed || cool <= 0) baseLabel else "$baseLabel ${cool}s"
            // Quick only has to wait out the cooldown; otherwise the reason must be valid and have
            // a verdict.
            PrimaryAction(
                primaryLabel,
                enabled = cool <= 0 && (quick || (valid && canSubmit)),   // 冷却期间禁用
                onClick = { onSubmit(text, minutes, quick) },
            )
            // 被 AI 回绝时显示原因。
            if (altDismissed) {
                Gap(12)
                aiReject?.let {
                    Text(it.hint, color = Palette.warn, fontSize = 14.sp, lineHeight = 20.sp)
                }
            }
        }
        Gap(8)
    }
}

// 换一个顺延：先找没展示过的，全展示过则清空重来。
internal fun nextUnshown(list: List<String>, set: MutableSet<String>, pickIndex: MutableIntState): Int {
    // Walks forward from pickIndex + 1 with wraparound, returning the first label not in set and
    // checking the current index last. If all were shown, it clears set and returns the next
    // index. Worked: [A, B, C], index 0 and set {A, B} give 2. The list must not be empty, because
    // the final modulo would divide by zero.
    val size = list.size
    for (i in 1..size) {
        val idx = (pickIndex.intValue + i) % size
        if (list[idx] !in set) return idx
    }
    set.clear()
    return ((pickIndex.intValue + 1) % size)
}

/**
 * 向备用方案库要一条新推荐：把已展示的标签连同当前这条一起交给 [onShuffleAsk]，最多等 6 秒。
 * 拿到则记下并把其标签计入已展示；拿不到（null）则只把备选下标翻到这一条。
 */
internal suspend fun askAlternative(
    shown: MutableSet<String>,
    asking: MutableState<Boolean>,
    altList: List<String>,
    altIndex: MutableIntState,
    onShuffleAsk: suspend (List<String>) -> AltRecommend.Suggest?,
    shuffled: MutableState<AltRecommend.Suggest?>,
) {
    // While true, the shuffle text reads as busy and ignores taps, so requests cannot overlap.
    asking.value = true
    // The fallback is chosen before the request, which may already clear shown if every candidate
    // was seen.
    val i = nextUnshown(altList, shown, altIndex)
    // Sends the shown labels plus the fallback label, so the model is also steered away from the
    // card it would fall back to.
    val s = withTimeoutOrNull(SHUFFLE_TIMEOUT_MS) { onShuffleAsk((shown + altList[i]).toList()) }
    asking.value = false
    // On success the suggestion overrides the card and pickIndex stays put; on timeout or null the
    // override is dropped and the fallback index is used.
    if (s != null) {
        shuffled.value = s
        shown += s.label
    } else {
        shuffled.value = null
        altIndex.intValue = i
    }
}

/** AI 判「水」超过此次数后不再挡提交。 */
private const val AI_REJECT_MAX = 2

private const val EXIT_CARD = "不看了，直接退出"   // 退出时交给 onAlternative 的 label
/**
 * Compared with the trimmed text in several places, so only an exact match counts as quick mode.
 */
private const val QUICK_TEXT = "废了，我就想刷"
private const val QUICK_SECONDS = 30
private const val WAIT_SECONDS = 10
/**
 * The first AI pick gets 9 seconds; a shuffle request gets 6.
 */
private const val PICK_TIMEOUT_MS = 9000L
private const val SHUFFLE_TIMEOUT_MS = 6000L

@Composable
private fun QuickChip(text: String, onClick: () -> Unit) {
    // A rounded pill; a tap only reports through onClick, and the caller updates the state.
    Box(
        modifier = Modifier
            .height(36.dp)
            .background(Palette.surface, RoundedCornerShape(18.dp))
            .border(hairline(), Palette.stroke, RoundedCornerShape(18.dp))
            .clickable { onClick() }
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Palette.muted, fontSize = 14.sp)
    }
}

// ── 替代方案「加载中」卡：等 AI 推荐时占位。──
@Composable
private fun AltLoadingCard() {
    // A placeholder with the 52 dp icon square and the two bottom blocks laid out like
    // AlternativeCard, so the card keeps a similar shape when the real one replaces it.
    Column(
        Modifier
            .fillMaxWidth()
            .background(Palette.surface, RoundedCornerShape(12.dp))
            .padding(horizontal = 16.dp, vertical = 16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(52.dp).background(Palette.stroke.copy(alpha = 0.55f), RoundedCornerShape(10.dp)))
            Spacer(Modifier.width(14.dp))
            // 加载圈 + 说明文字。
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(
                    modifier = Modifier.size(15.dp), color = Palette.accent, strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(9.dp))
                Text("AI 正在分析你的行为，给出建议", color = Palette.muted, fontSize = 14.sp, lineHeight = 20.sp)
            }
        }
        Gap(14)
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.width(58.dp).height(36.dp).background(Palette.stroke.copy(alpha = 0.35f), RoundedCornerShape(6.dp)))
            Spacer(Modifier.weight(1f))
            Box(Modifier.width(78.dp).height(40.dp).background(Palette.stroke.copy(alpha = 0.35f), RoundedCornerShape(8.dp)))
        }
    }
}

@Composable
private fun GateTitle(title: String, onExit: () -> Unit) {
    // The weighted title box takes the leftover width, which keeps the exit text at the right
    // edge.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            OneLineTitle(title)
        }
        Text(
            text = "退出",
            color = Palette.faint,
            fontSize = 15.sp,
            modifier = Modifier.clickable { onExit() }.padding(start = 14.dp, top = 6.dp, bottom = 6.dp),
        )
    }
}

@Composable
private fun AlternativeCard(
    spec: AltSpec,
    why: String,
    onDo: () -> Unit,
    onShuffle: () -> Unit,
    canShuffle: Boolean,
    asking: Boolean = false,
) {
    // 没有简介时用第一步代替。
    val intro = spec.intro.ifBlank { spec.hints.firstOrNull() ?: "" }
    // Tapping anywhere on the card and tapping the do button both call onDo.
    Column(
        Modifier
            .fillMaxWidth()
            .background(Palette.surface, RoundedCornerShape(12.dp))
            .clickable { onDo() }
            .padding(horizontal = 16.dp, vertical = 16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(spec.label, 52.dp, groupColor(spec.group), spec.icon)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(spec.label, color = Palette.text, fontSize = 18.sp, maxLines = 1)
                if (intro.isNotEmpty()) {
                    Gap(5)
                    Text(intro, color = Palette.faint, fontSize = 13.sp, lineHeight = 19.sp)
                }
            }
        }
        if (why.isNotEmpty()) {
            Gap(10)
            Text("AI 助理：$why", color = Palette.muted, fontSize = 13.sp, lineHeight = 19.sp)
        }
        Gap(14)
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Hidden when there is only one candidate, since a shuffle would have nothing to move
            // to.
            if (canShuffle) {
                Text(
                    if (asking) "正在换…" else "换一个",
                    modifier = Modifier.clickable(enabled = !asking) { onShuffle() }
                        .padding(horizontal = 2.dp, vertical = 10.dp),
                    color = if (asking) Palette.faint else Palette.quiet,
                    fontSize = 14.sp,
                )
            }
            Spacer(Modifier.weight(1f))
            Box(
                modifier = Modifier
                    .height(40.dp)
                    .background(
                        Palette.accent.copy(alpha = if (Palette.dark) 0.18f else 0.1f),
                        RoundedCornerShape(8.dp),
                    )
                    .clickable { onDo() }
                    .padding(horizontal = 22.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text("去做", color = Palette.accent, fontSize = 15.sp)
            }
        }
    }
}

/** 23:00 到次日 6:00 之间为夜间。 */
fun isNightNow(): Boolean {
    // Uses the device's default time zone; hour 23 counts as night and hour 6 does not, so 5:59 is
    // locked and 6:00 is open.
    val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    return hour >= 23 || hour < 6
}
