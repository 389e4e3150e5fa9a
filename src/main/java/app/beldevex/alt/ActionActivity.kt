/*
 * Runs one alternative action on its own screen. onCreate resolves the action from the intent
 * label and prepares data for its kind: a rotating poem, a word batch or a best Schulte time. It
 * then hands that data to a script runner, ActionScreen or NoteScreen. Completion comes back
 * through finishWith or finishPoem, which log the action in Store and, unless the page is
 * standalone, settle the pending pass as an alternative, through the GateKeeper when one exists.
 * quit settles it as an abandon instead, and the finishing flag keeps finishWith and quit from
 * running again once a completion has started.
 */
package app.beldevex.alt

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import app.beldevex.AppPending
import app.beldevex.BeldevexApp
import app.beldevex.MainActivity
import app.beldevex.data.Recording
import app.beldevex.data.Speaker
import app.beldevex.data.Store
import app.beldevex.data.VoiceRecorder
import app.beldevex.data.WordBatch
import app.beldevex.data.WordCard
import app.beldevex.data.WordItem
import app.beldevex.data.blockStreak
import app.beldevex.data.blocksToday
import app.beldevex.poem.Poem
import app.beldevex.poem.Poems
import app.beldevex.settings.appNameOf
import app.beldevex.ui.AppAvatar
import app.beldevex.ui.BeldevexTheme
import app.beldevex.ui.Gap
import app.beldevex.ui.HoldToTalkBar
import app.beldevex.ui.HoldToTalkCard
import app.beldevex.ui.InsetDivider
import app.beldevex.ui.PageBar
import app.beldevex.ui.Palette
import app.beldevex.ui.PrimaryAction
import app.beldevex.ui.PurposeField
import app.beldevex.ui.WxIcon
import app.beldevex.ui.WxIconView
import app.beldevex.ui.applyTheme
import app.beldevex.ui.dayStartOfMillis
import app.beldevex.ui.fmtDayLabel
import app.beldevex.ui.fmtTime
import app.beldevex.ui.groupColor
import app.beldevex.ui.hairline
import app.beldevex.ui.rememberMicGate
import kotlinx.coroutines.delay

/**
 * 代替动作独立页面：做完记一笔代替并离开，中途退出按放弃结账。
 */
class ActionActivity : ComponentActivity() {

    /**
     * Obtained from the application in onCreate; every settle and log call below goes through it,
     * so nothing may touch it before onCreate runs.
     */
    private lateinit var store: Store
    /**
     * Resolved action for this page; it stays null only when onCreate has already finished the
     * activity, so finishWith and finishPoem bail out on null.
     */
    private var spec: AltSpec? = null
    /**
     * Round and package come from the intent and are passed unchanged to onAbandon, addAbandon and
     * closePass when the page settles.
     */
    private var round = 1
    private var pkg = ""
    private var label = ""
    private var standalone = false   // 练习舱入口：完成不结账、不闪屏，做完直接关闭
    /**
     * Set once a completion starts; finishWith and quit return early while it is true, so a second
     * tap or a back press during the flash cannot log or settle twice.
     */
    private var finishing = false
    /**
     * Activity-level Compose state holding the blocked count and streak; setting it in finishWith
     * makes setContent draw BlockedFlash over the page.
     */
    private val flash = mutableStateOf<Pair<Int, Int>?>(null)
    /**
     * Main-looper handler that runs the delayed leave after the flash, so leave always runs on the
     * UI thread.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Chosen once in onCreate and read both by the UI and by finishWith and finishPoem, so the
     * logged title matches the poem shown.
     */
    private var poem: Poem? = null
    private var batch: WordBatch? = null

    companion object {
        const val EXTRA_LABEL = "extra_label"
        const val EXTRA_PKG = "extra_pkg"
        const val EXTRA_ROUND = "extra_round"
        const val EXTRA_STANDALONE = "extra_standalone"

        /**
         * Builds a standalone launch: only the label and the standalone flag are set, so pkg stays
         * empty and round stays 1, and completion skips settlement.
         */
        fun intent(ctx: Context, label: String): Intent =
            Intent(ctx, ActionActivity::class.java).apply {
                putExtra(EXTRA_LABEL, label)
                putExtra(EXTRA_STANDALONE, true)
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = (application as BeldevexApp).store
        label = intent.getStringExtra(EXTRA_LABEL) ?: ""
        pkg = intent.getStringExtra(EXTRA_PKG) ?: ""
        // A missing round extra defaults to 1.
        round = intent.getIntExtra(EXTRA_ROUND, 1)
        standalone = intent.getBooleanExtra(EXTRA_STANDALONE, false)
        // 解析当前动作（含自定义动作），解析不到就关闭
        val s = AltActions.resolve(label, store.customActions())
        if (s == null) { finish(); return }
        spec = s

        // 背诗按总次数轮换，其他动作按今天的次数
        val usedThisRound = if (s.kind == AltKind.POEM) store.altCountAll(s.label) else store.altCountToday(s.label)
        val bestSec = if (s.kind == AltKind.SCHULTE) bestSchulteSec(store, s.label) else null
        // Modulo wraps the rotation: with 7 poems read and 5 in the list, index 7 % 5 = 2 picks
        // the third poem.
        if (s.kind == AltKind.POEM) poem = Poems.all[usedThisRound % Poems.all.size]
        // 背词本：进页时一次性抽好这一批，抽空时给出说明
        if (s.kind == AltKind.WORDS) batch = store.wordBatch()
        // The resulting text is non-empty only when a word batch exists but drew nothing. It then
        // names the next review day and time when nextDue is positive, or says the book is
        // finished. A non-empty batch or a non-WORDS kind yields an empty string.
        val wordsEmptyNote = batch?.let {
            if (it.isEmpty()) {
                val ns = store.wordStats()
                if (ns.nextDue > 0) "这一轮都背完了，下次复习 " +
                        fmtDayLabel(dayStartOfMillis(ns.nextDue)) + " " + fmtTime(ns.nextDue)
                else "这本已经背完了"
            } else ""
        } ?: ""

        // Content draws edge to edge behind the system bars, which is why the screens add
        // status-bar, navigation-bar and IME padding themselves.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        applyTheme(this, store)
        // Routes system back to quit, so leaving by back is settled as an abandon just like the
        // on-screen cancel.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { quit() }
        })
        setContent {
            BeldevexTheme {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    // A script bound to this label takes over the whole page and reports
                    // completion through the same finishWith path.
                    val sc = store.scriptOf(s.label)
                    if (sc != null) {
                        ScriptRunScreen(store, sc, { note -> finishWith(note) }, { quit() })
                    } else {
                        ActionScreen(
                            spec = s, times = usedThisRound, poem = poem,
                            standalone = standalone, linkedPkg = store.actionApp(s.label),
                            batch = batch, batchHint = wordsEmptyNote,
                            bestSec = bestSec,
                            onDone = { note -> finishWith(note) },
                            onPoemDone = { rec -> finishPoem(rec) },
                            onQuit = { quit() },
                        )
                    }
                    // Drawn last inside the Box so the flash sits on top of whichever screen is
                    // showing.
                    flash.value?.let { (n, streak) -> BlockedFlash(n, streak) }
                }
            }
        }
    }

    /** 完成：记一笔代替；非练习舱时结账，今天有拦截就先闪一下再离开 */
    private fun finishWith(note: String) {
        // Guards against a second completion, for example a repeated tap while the flash is up.
        if (finishing) return
        val s = spec ?: return
        finishing = true
        val now = System.currentTimeMillis()
        // 背词本完成：记为卡片
        if (s.kind == AltKind.WORDS)
            // finishWords is called before the card is stored; the card records the time, the book
            // name, the batch label and the words of this batch.
            batch?.let { b -> store.finishWords(b); store.putWordCard(WordCard(now, b.book.name, b.label, b.items.map { it.word })) }
        // 背诗记诗名
        val logNote = if (s.kind == AltKind.POEM) poem?.title ?: "" else note
        store.logAlt(s.label, logNote, now)
        if (standalone) {
            leave(s)
        } else {
            // Settlement comes after logAlt, so the alternative is already recorded when the pass
            // is closed.
            settleAlternative(now, s.label)
            val n = store.blocksToday()
            // With no blocks today there is nothing to flash, so the page leaves at once;
            // otherwise the flash shows for FLASH_MS (1100 ms) before leave runs.
            if (n <= 0) { leave(s); return }
            flash.value = n to store.blockStreak()
            ui.postDelayed({ leave(s) }, FLASH_MS)
        }
    }

    /**
     * 离开去处：先看这条代替有没有联动 APP，有就直接打开；没有的话：
     * · 练习舱 → 直接关闭
     * · NOTE → 回到聊天
     * · 其他 → 回桌面
     */
    private fun leave(s: AltSpec) {
        // A linked app wins over every other destination, including in standalone mode.
        if (openLinkedApp(s.label)) { finish(); return }
        if (standalone) { finish(); return }
        // 只有 NOTE 才回聊天
        if (s.kind == AltKind.NOTE) {
            // The pending label is set before MainActivity starts so that the main screen can pick
            // it up and open the matching chat.
            AppPending.actChat = s.label
            runCatching { startActivity(Intent(this, MainActivity::class.java)) }
            finish()
        } else {
            goHome()
            finish()
        }
    }

    /**
     * 这条代替绑了联动 APP 吗？绑了就带 FLAG_ACTIVITY_NEW_TASK 启动那个 APP。
     * 返回 true 表示已启动；没绑、找不到或启动失败返回 false。
     */
    private fun openLinkedApp(action: String): Boolean {
        // An empty package means no app is bound; a package without a launch intent, or a start
        // that throws, also yields false, so leave falls through to its other destinations.
        val pkg = store.actionApp(action)
        if (pkg.isEmpty()) return false
        val launch = packageManager.getLaunchIntentForPackage(pkg) ?: return false
        // NEW_TASK makes the target app start in its own task rather than on top of this
        // activity's task.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return runCatching { startActivity(launch) }.isSuccess
    }

    /** 以代替动作结账：有 GateKeeper 交给它，否则直接记放弃并关闭放行 */
    private fun settleAlternative(now: Long, action: String) {
        val gateKeeper = (application as BeldevexApp).gateKeeper
        // When a GateKeeper exists it receives the whole settlement; only without one does the
        // store record the abandon and close the pass itself, both tagged "ALTERNATIVE".
        if (gateKeeper != null) {
            gateKeeper.onAbandon(pkg, round, now, action, "ALTERNATIVE")
            return
        }
        store.addAbandon(pkg, round, now, action, "ALTERNATIVE")
        store.closePass(pkg, "ALTERNATIVE")
    }

    /**
     * 背诗完成：连同录制文件一起记账，非练习舱时结账，然后回到聊天。
     */
    private fun finishPoem(rec: Recording?) {
        val s = spec ?: return
        val now = System.currentTimeMillis()
        val poemTitle = poem?.title ?: ""
        // With no recording the log gets an empty path and 0 ms.
        val path = rec?.path.orEmpty()
        val ms = rec?.ms ?: 0
        store.logAlt(s.label, poemTitle, now, recordingPath = path, recordingMs = ms)
        // Standalone practice logs the poem but never settles a pass.
        if (!standalone) settleAlternative(now, s.label)
        // 不走 leave()：直接带回聊天
        AppPending.actChat = s.label
        runCatching { startActivity(Intent(this, MainActivity::class.java)) }
        finish()
    }

    private fun quit() {
        // Ignored once a completion is under way, so backing out during the flash cannot turn a
        // finished alternative into an abandon.
        if (finishing) return
        if (standalone) { finish(); return }   // 练习舱：取消 = 退出
        val now = System.currentTimeMillis()
        // 取消按放弃结账
        (application as BeldevexApp).gateKeeper
            ?.onAbandon(pkg, round, now, "", "ABANDON")
            ?: run { store.addAbandon(pkg, round, now, "", "ABANDON"); store.closePass(pkg, "ABANDON") }
        // 取消 = 回到桌面
        goHome()
        finish()
    }

    private fun goHome() {
        // Any failure to start the home screen is swallowed; the callers still finish the activity
        // afterwards.
        runCatching {
            startActivity(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

}

/**
 * 行动页（开练）。按 [AltKind] 渲染对应的动作体；[AltKind.NOTE] 走独立的 [NoteScreen]。
 */
@Composable
private fun ActionScreen(
    spec: AltSpec,
    times: Int,
    /** [AltKind.POEM]：本次指定的诗词（null → 取第一首）。 */
    poem: Poem?,
    standalone: Boolean,
    /** 该动作已绑的 App 包名（空=未绑）。非空时显示提示。 */
    linkedPkg: String,
    /** 仅 [AltKind.WORDS] 用；null 或为空时「完成」不可点。 */
    batch: WordBatch?,
    batchHint: String,
    /** 视线焦点的历史最佳（仅 [AltKind.SCHULTE] 用）。 */
    bestSec: Int? = null,
    /** 完成回调：参数 = 随本次完成一起回传的文本（已去首尾空白）。 */
    onDone: (reply: String) -> Unit,
    /** 诗词本次录音回传。 */
    onPoemDone: (Recording?) -> Unit,
    onQuit: () -> Unit,
) {
    // NOTE uses its own screen with mood and text input; none of the state below is created for
    // it.
    if (spec.kind == AltKind.NOTE) {
        NoteScreen(spec, standalone, onDone, onQuit)
        return
    }
    // 每个 spec 独立记住自己的状态（按 label 作 key，切换动作时重置）
    val note = remember(spec.label) { mutableStateOf("") } // 完成反馈，完成时随 onDone 回传
    // Starts disabled for kinds that must run to the end first; isReadyByDefault decides the
    // initial value, and a body's onFinish sets it to true.
    val ready = remember(spec.label) { mutableStateOf(isReadyByDefault(spec)) }
    val waterDone = remember(spec.label) { mutableStateOf(false) }
    // Flipping this on starts the delayed commit effect below; only the water path sets it.
    val committing = remember(spec.label) { mutableStateOf(false) }
    // 长按说话——按住说、放开停。
    val lpHolding = remember { mutableStateOf(false) } // 指针是否按在麦片上（长按中）
    val lpCancelArmed = remember { mutableStateOf(false) }
    val lpSec = remember { mutableIntStateOf(0) } // 本段已说秒数（计时器读数）
    val lpHint = remember { mutableStateOf("") }
    val ctx = LocalContext.current
    val voice = remember { VoiceRecorder() }
    val lpPermissionAsked = remember { mutableStateOf(false) }
    val micGate = rememberMicGate {}

    // 离开页面时释放录音器
    DisposableEffect(Unit) {
        // Releases the recorder when this composable leaves composition, so a hold that is still
        // in progress does not keep the microphone.
        onDispose { voice.release() }
    }
    DisposableEffect(Unit) { ActionScreenDisposeResult(voice) }

    // 按住期间每 150ms 刷新已说秒数；松开即归零
    LaunchedEffect(lpHolding.value) {
        // Releasing the hold cancels the ticking loop, because the effect relaunches on the
        // changed key, and zeroes the counter.
        if (!lpHolding.value) {
            lpSec.intValue = 0
            return@LaunchedEffect
        }
        val start = System.currentTimeMillis()
        lpSec.intValue = 0
        while (true) {
            delay(150L)
            // Whole seconds by integer division: a hold of 2.9 s reads 2, so the 3-second minimum
            // for a poem needs three full seconds.
            lpSec.intValue = ((System.currentTimeMillis() - start) / 1000L).toInt()
        }
    }

    // 提示文案显示一会儿后自动清空
    LaunchedEffect(lpHint.value) {
        // Because the key is the text itself, a new hint restarts the 2.2 s wait, and clearing it
        // relaunches the effect harmlessly.
        if (lpHint.value.isNotEmpty()) {
            delay(2200L)
            lpHint.value = ""
        }
    }

    // 点完成后稍作停留，再回传
    LaunchedEffect(committing.value) {
        if (committing.value) {
            // 850 ms outlasts the 750 ms drain animation in WaterBody, so the empty glass is
            // visible before the page completes.
            delay(850L)
            onDone(note.value.trim())
        }
    }

    // A generic action with no duration has nothing to time; it shows a static steps page and is
    // ready from the start.
    val stepsPage = spec.kind == AltKind.GENERIC && spec.duration == 0

    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Palette.bg)
    ) {
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(),
        ) {
            PageBar(spec.label, onQuit)

            // The body takes the remaining height and scrolls on its own, so the bottom action row
            // stays fixed under long poems or word lists.
            Column(
                modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (stepsPage) {
                    Gap(8)
                    StepsPage(spec, times)
                } else {
                    if (spec.intro.isNotEmpty()) {
                        Gap(4)
                        Text(
                            spec.intro,
                            modifier = Modifier.fillMaxWidth(),
                            color = Palette.muted,
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center,
                            lineHeight = 21.sp
                        )
                    }
                    // Water is excluded because WaterBody shows its own cup count; poems show the
                    // all-time total, and other kinds show today's next ordinal, so times = 2
                    // reads "today #3".
                    if (times > 0 && spec.kind != AltKind.WATER) {
                        Gap(6)
                        Text(
                            if (spec.kind == AltKind.POEM)
                                "已学过 $times 篇"
                            else "今天第 ${times + 1} 次",
                            color = Palette.faint,
                            fontSize = 12.sp,
                        )
                    }
                    Gap(16)

                    when (spec.kind) {
                        AltKind.WATER -> WaterBody(waterDone.value, times)
                        // Each timed body calls back once when it finishes; that is what enables
                        // the primary button for these kinds.
                        AltKind.BREATH -> BreathBody(spec.reps) { ready.value = true }
                        AltKind.KEGEL -> KegelBody(spec.reps) { ready.value = true }
                        AltKind.TIMER -> TimerBody(spec.duration, spec.hints) { ready.value = true }
                        AltKind.SCHULTE ->
                            SchulteBody(
                                bestSec = bestSec,
                                onFinish = { elapsedMs, mistakes ->
                                    val s = "%.1f".format(elapsedMs / 1000f)
                                    note.value =
                                        "25 格 · 用时 $s 秒" +
                                            if (mistakes > 0) " · 点错 $mistakes 次" else " · 一次没错"
                                    ready.value = true
                                },
                                onRestart = {
                                    ready.value = false
                                    note.value = ""
                                }
                            )
                        AltKind.GENERIC ->
                            TimerBody(spec.duration, spec.hints) { ready.value = true }
                        // Falls back to the first poem when none was chosen.
                        AltKind.POEM -> PoemBody(poem ?: Poems.all[0])
                        AltKind.WORDS -> WordsBody(batch = batch, batchHint = batchHint)
                        AltKind.NOTE -> {} // 上面已早返回
                    }
                }

                Gap(20)
            }

            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            ) {
                if (linkedPkg.isNotEmpty()) {
                    LinkedAppHint(linkedPkg)
                    Gap(10)
                }
                if (spec.kind == AltKind.POEM) {
                    Box(
                        modifier = Modifier.fillMaxWidth().height(22.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            lpHint.value.ifEmpty { "按住念一遍，松手记一笔" },
                            color = if (lpHint.value.isEmpty()) Palette.faint else Palette.warn,
                            fontSize = 12.sp,
                        )
                    }
                    // The callbacks are, in order: start on press, cancel-armed change, commit
                    // on release, and drop on cancel.
                    HoldToTalkBar(
                        "按住 · 念一遍",
                        lpHolding.value,
                        lpCancelArmed.value,
                        { startPoemHold(ctx, voice, micGate, lpHolding, lpCancelArmed, lpHint, lpPermissionAsked) },
                        { lpCancelArmed.value = it },
                        { commitPoemHold(voice, onPoemDone, lpSec, lpHolding, lpCancelArmed, lpHint) },
                        { dropPoemHold(voice, lpHolding, lpCancelArmed, lpHint) },
                    )
                } else {
                    // WORDS also needs a non-empty batch, so an exhausted word book cannot be
                    // logged as done.
                    val enabled = ready.value &&
                        (spec.kind != AltKind.NOTE || note.value.isNotBlank()) &&
                        (spec.kind != AltKind.WORDS || (batch != null && !batch.isEmpty()))
                    PrimaryAction(spec.primaryLabel, enabled, onClick = {
                        if (spec.kind == AltKind.WATER) {
                            // 先点亮，停留片刻后再回传
                            waterDone.value = true
                            committing.value = true
                        } else {
                            onDone(note.value.trim())
                        }
                    })
                }
                Gap(12)
            }
        }

        // The card is shown only while the pointer is held. cancelArmed turns it to "release to
        // cancel".
        if (lpHolding.value) {
            // Placed 78 dp above the navigation bar so it floats over the content without covering
            // the hold bar.
            HoldToTalkCard(
                seconds = lpSec.intValue,
                cancelArmed = lpCancelArmed.value,
                modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding()
                    .padding(bottom = 78.dp),
            )
        }
    }
}

/**
 * FLASH_MS is how long the blocked-count card stays up before leaving; POEM_MIN_HOLD_SEC is the
 * minimum whole seconds a poem hold must last to count.
 */
private const val FLASH_MS = 1100L
private const val POEM_MIN_HOLD_SEC = 3
/**
 * Internal rather than private, so other files in the module can read it.
 */
internal const val SCHULTE_SIDE = 5

private fun readPoemText(state: MutableState<String>): String {
    return state.value
}

private fun isPoemMode(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setPoemMode(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isWaterSheetOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setWaterSheetOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isWaterDone(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setWaterDone(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Thin accessors over Compose state used by the hold-to-talk helpers; a write through them
 * triggers recomposition the same way a direct state write does.
 */
private fun isHolding(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setHolding(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isCancelArmed(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setCancelArmed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun holdSeconds(state: MutableIntState): Int {
    return state.intValue
}

private fun readStatusText(state: MutableState<String>): String {
    return state.value
}

private fun setHoldText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun waterLevel(state: State<Float>): Float {
    return state.value
}

private fun isPermissionAsked(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setPermissionAsked(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun startPoemHold(
    context: Context,
    recorder: VoiceRecorder,
    onDenied: () -> Unit,
    holding: MutableState<Boolean>,
    cancelArmed: MutableState<Boolean>,
    holdText: MutableState<String>,
    permissionAsked: MutableState<Boolean>
) {
    // The holding flag is raised before the permission check, so the timer card appears even when
    // recording cannot start.
    setHolding(holding, true)
    setCancelArmed(cancelArmed, false)
    setHoldText(holdText, "")
    // With permission granted recording starts; without it, onDenied runs only on the first denied
    // press of this composition, tracked by permissionAsked, and later presses do nothing.
    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
    if (granted == PackageManager.PERMISSION_GRANTED) {
        recorder.start(context)
    } else if (!isPermissionAsked(permissionAsked)) {
        setPermissionAsked(permissionAsked, true)
        onDenied()
    }
}

private fun commitPoemHold(
    recorder: VoiceRecorder,
    onCommit: (Recording?) -> Unit,
    seconds: MutableIntState,
    holding: MutableState<Boolean>,
    cancelArmed: MutableState<Boolean>,
    holdText: MutableState<String>
) {
    // The seconds are read before the hold flag is cleared, because clearing it relaunches the
    // ticking effect, which resets the count to zero.
    val secs = holdSeconds(seconds)
    setHolding(holding, false)
    setCancelArmed(cancelArmed, false)
    // A hold shorter than the minimum discards the recording and shows the held time, for example
    // 2 s, instead of committing.
    if (secs < POEM_MIN_HOLD_SEC) {
        recorder.cancel()
        setHoldText(holdText, "才 " + secs + "s，念一遍再松手")
        return
    }
    // Only a long enough hold reaches onCommit, with whatever stop returns; in ActionScreen that
    // is onPoemDone, which logs the recording and leaves the page.
    onCommit(recorder.stop())
}

private fun dropPoemHold(
    recorder: VoiceRecorder,
    holding: MutableState<Boolean>,
    cancelArmed: MutableState<Boolean>,
    holdText: MutableState<String>
) {
    setHolding(holding, false)
    setCancelArmed(cancelArmed, false)
    // Releasing in the cancel zone always discards the take, whatever its length.
    recorder.cancel()
    setHoldText(holdText, "这一遍不算")
}

private fun confirmAction(
    spec: AltSpec,
    onStart: (String) -> Unit,
    waterSheetOpen: MutableState<Boolean>,
    waterDone: MutableState<Boolean>,
    poemText: MutableState<String>
) {
    if (spec.kind == AltKind.WATER) {
        setWaterSheetOpen(waterSheetOpen, true)
        setWaterDone(waterDone, true)
    } else {
        onStart(readPoemText(poemText).trim())
    }
}

private fun isReadyByDefault(spec: AltSpec): Boolean {
    // BREATH, KEGEL, TIMER and SCHULTE wait for their body to finish; GENERIC waits only when it
    // has a duration. Water, poem, words and note are ready at once.
    return when (spec.kind) {
        AltKind.BREATH, AltKind.KEGEL, AltKind.TIMER, AltKind.SCHULTE -> false
        AltKind.GENERIC -> spec.duration == 0
        else -> true
    }
}

@Composable
private fun WaterBody(drinking: Boolean, times: Int) {
    // The glass starts full; when drinking turns true it drains to 0 in 750 ms, and turning it
    // false refills it over 900 ms.
    val level = animateFloatAsState(
        targetValue = if (drinking) 0f else 1f,
        animationSpec = tween(if (drinking) 750 else 900, easing = LinearEasing),
        label = "water"
    )
    val accent = Color(0xFF3FA9F5)
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .width(112.dp)
                .height(160.dp)
                .background(
                    Color(if (Palette.dark) 0x0DFFFFFF else 0x0D000000),
                    RoundedCornerShape(8.dp, 8.dp, 26.dp, 26.dp)
                )
                .border(2.dp, Palette.stroke, RoundedCornerShape(8.dp, 8.dp, 26.dp, 26.dp))
        ) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .fillMaxHeight(waterLevel(level).coerceIn(0f, 1f))
                    .background(
                        accent.copy(alpha = 0.55f),
                        RoundedCornerShape(6.dp, 6.dp, 24.dp, 24.dp)
                    )
            )
            Text(
                text = if (drinking) "喝完" else "一杯水",
                modifier = Modifier.align(Alignment.Center),
                color = Color(if (Palette.dark) 0xFFDFF1FF else 0xFF1B4A6B),
                fontSize = 13.sp
            )
        }
        Gap(16)
        // Uses times + 1, so with two logs today the glass is labelled as today's third.
        Text("今天第 " + (times + 1) + " 杯", color = Palette.muted, fontSize = 14.sp)
    }
}

@Composable
private fun BreathBody(rounds: Int, onFinish: () -> Unit) {
    // 每轮 4s 吸 / 4s 停 / 4s 呼。圆形按相位伸缩 + 文字指引。
    var phase by remember { mutableIntStateOf(0) }   // 0 吸 · 1 停 · 2 呼
    var round by remember { mutableIntStateOf(1) }
    // Only the exhale shrinks the circle, to 58 %, over 3.8 s; inhale grows it back within 0.4 s,
    // and hold keeps it full.
    val target = if (phase == 2) 0.58f else 1f
    val scale by animateFloatAsState(
        target,
        tween(if (phase == 2) 3800 else 400, easing = LinearEasing),
        label = "breath",
    )
    LaunchedEffect(Unit) {
        // Each round is 12 s, three phases of 4 s each; a round count of zero or less is raised to
        // one, so onFinish fires after at least 12 s.
        for (i in 1..rounds.coerceAtLeast(1)) {
            round = i; phase = 0; delay(4000)
            phase = 1; delay(4000)
            phase = 2; delay(4000)
        }
        onFinish()
    }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Box(contentAlignment = Alignment.Center) {
            Canvas(modifier = Modifier.size(240.dp)) {
                val r = size.minDimension / 2f * scale
                drawCircle(color = Palette.accent.copy(alpha = 0.16f), radius = r)
                drawCircle(color = Palette.accent.copy(alpha = 0.55f), radius = r, style = Stroke(2.dp.toPx()))
            }
            val word = when (phase) { 0 -> "吸"; 1 -> "停"; else -> "呼" }
            Text(word, color = Palette.text, fontSize = 40.sp)
        }
        Gap(18)
        Text("第 $round / ${rounds.coerceAtLeast(1)} 轮", color = Palette.muted, fontSize = 14.sp)
    }
}

private fun timerLeft(state: MutableIntState): Int = state.intValue

private fun setTimerLeft(state: MutableIntState, value: Int) {
    state.intValue = value
}

@Composable
private fun TimerBody(seconds: Int, steps: List<String>, onFinish: () -> Unit) {
    // Negative durations clamp to 0; with 0 the loop never runs and onFinish fires at once.
    val left = remember { mutableIntStateOf(seconds.coerceAtLeast(0)) }
    // Ticks down once per second, then reports the end of the countdown.
    LaunchedEffect(Unit) {
        while (timerLeft(left) > 0) {
            delay(1_000)
            // Decrements after each one-second wait, so a 60-second timer reports finish about 60
            // s after it appears.
            setTimerLeft(left, timerLeft(left) - 1)
        }
        onFinish()
    }
    // The accent arc shows the remaining share: 45 of 60 s left gives 0.75, a 270° sweep starting
    // at 12 o'clock; a zero duration shows a full ring.
    val fraction = if (seconds <= 0) 1f else timerLeft(left).toFloat() / seconds
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(contentAlignment = Alignment.Center) {
            Canvas(modifier = Modifier.size(220.dp)) {
                val stroke = 10.dp.toPx()
                // Inset by half the stroke width on each side so the 10 dp stroke stays inside the
                // canvas.
                val diameter = size.minDimension - stroke
                val offset = stroke / 2f
                drawArc(
                    color = Palette.stroke,
                    startAngle = -90f,
                    sweepAngle = 360f,
                    useCenter = false,
                    topLeft = Offset(offset, offset),
                    size = Size(diameter, diameter),
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
                if (fraction > 0f) {
                    drawArc(
                        color = Palette.accent,
                        startAngle = -90f,
                        sweepAngle = 360f * fraction,
                        useCenter = false,
                        topLeft = Offset(offset, offset),
                        size = Size(diameter, diameter),
                        style = Stroke(width = stroke, cap = StrokeCap.Round),
                    )
                }
            }
            Text(
                text = fmtClock(timerLeft(left)),
                color = Palette.text,
                fontSize = 44.sp,
            )
        }
        if (steps.isNotEmpty()) {
            Gap(26)
            StepsBody(steps)
        }
    }
}

// ── 按 action 从日志备注里找最佳用时 ──
private fun bestSchulteSec(store: Store, action: String): Int? {
    // Scans all logs of this action for a number after the Schulte note's time marker and keeps
    // only the integer part, so "12.7 s" counts as 12; with no matching note the result is null.
    val logs = store.altLogs().filter { it.action == action }
    return logs.mapNotNull { l -> Regex("""用时\s*([0-9]+)""").find(l.note)?.groupValues?.get(1)?.toIntOrNull() }.minOrNull()
}

// ───────── 步骤页 ─────────
@Composable
private fun StepsPage(spec: AltSpec, times: Int) {
    // 顶部大图标（按 group 配色 + 淡背景）
    val color = groupColor(spec.group)
    Column(horizontalAlignment = Alignment.CenterHorizontally,
           modifier = Modifier.fillMaxWidth()) {
        Box(
            modifier = Modifier.size(76.dp).background(color.copy(alpha = if (Palette.dark) 0.22f else 0.10f), RoundedCornerShape(20.dp)),
            contentAlignment = Alignment.Center) {
            WxIconView(spec.icon, tint = color, size = 36.dp)
        }
        // intro（如果有）
        if (spec.intro.isNotBlank()) {
            Gap(16)
            Text(spec.intro, modifier = Modifier.fillMaxWidth(), color = Palette.text, fontSize = 16.sp,
                textAlign = TextAlign.Center, lineHeight = 24.sp)
        }
        if (times > 0) {
            // The gap is larger when there is no intro, so the count keeps some distance from the
            // icon.
            Gap(if (spec.intro.isBlank()) 14 else 6)
            Text("今天第 ${times + 1} 次", color = Palette.faint, fontSize = 12.sp)
        }
        if (spec.hints.isNotEmpty()) {
            Gap(20)
            StepsBody(spec.hints)
        }
    }
}

@Composable
private fun LinkedAppHint(pkg: String) {
    // The app name is looked up once per package, not on every recomposition.
    val detailName = remember(pkg) { appNameOf(pkg) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Palette.surface)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppAvatar(pkg, detailName, 28.dp)
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text("打开", color = Palette.faint, fontSize = 12.sp)
            Spacer(Modifier.height(2.dp))
            Text(detailName, color = Palette.text, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

// Composables that draw the numbered steps list and the body of a poem.

@Composable
private fun StepsBody(steps: List<String>) {
    // An empty list draws nothing at all, not even the surface.
    if (steps.isEmpty()) return
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Palette.surface),
    ) {
        steps.forEachIndexed { i, s ->
            if (i > 0) InsetDivider(indent = 44.dp)
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.size(20.dp).background(Palette.surfaceAlt, RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // Steps are numbered from 1 in list order.
                    Text("${i + 1}", color = Palette.muted, fontSize = 12.sp)
                }
                Spacer(Modifier.width(10.dp))
                Text(s, color = Palette.text, fontSize = 15.sp, lineHeight = 22.sp, modifier = Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun PoemBody(poem: Poem) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalAlignment = Alignment.Start) {
        Text(poem.title, color = Palette.text, fontSize = 22.sp)
        Gap(4)
        Text(poem.author, color = Palette.faint, fontSize = 13.sp)
        Gap(20)
        poem.lines.forEach { line ->
            Text(line, color = Palette.text, fontSize = 20.sp, lineHeight = 34.sp)
        }
    }
}

// 显示复习标签
@Composable
private fun ReviewTag() {
    Text(
        text = "复习",
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(Color(0xFFFFF1C8))
            .padding(horizontal = 6.dp, vertical = 1.dp),
        color = Color(0xFFAA6410),
        fontSize = 10.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        softWrap = false
    )
}

// 显示单词列表
@Composable
private fun WordsBody(batch: WordBatch?, batchHint: String) {
    // A null or empty batch shows a note instead of a list; the fallback text appears only when
    // the hint passed in is empty.
    if (batch == null || batch.isEmpty()) {
        Text(
            text = batchHint.ifEmpty { "这本词本读不出来，回动作信息页换一本" },
            modifier = Modifier.fillMaxWidth(),
            color = Palette.faint,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            lineHeight = 19.sp
        )
        return
    }

    val context = LocalContext.current
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(batch.label, color = Palette.faint, fontSize = 12.sp)
        Gap(10)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(Palette.surface)
        ) {
            batch.items.forEachIndexed { i, it ->
                if (i > 0) InsetDivider(16.dp)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { speakWord(context, it) } // 整行可点
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = it.word.en,
                                modifier = Modifier.weight(1f),
                                color = Palette.text,
                                fontSize = 18.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            if (it.review) { // 复习词补标签
                                Spacer(Modifier.width(6.dp))
                                ReviewTag()
                            }
                        }
                        Spacer(Modifier.height(4.dp))
                        // 中文释义最多两行，超出省略
                        Text(
                            text = it.word.cn,
                            color = Palette.muted,
                            fontSize = 13.sp,
                            lineHeight = 18.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    Spacer(Modifier.width(10.dp))
                    WxIconView(WxIcon.SOUND, tint = Palette.faint, size = 18.dp) // 声波图标
                }
            }
        }
    }
}

/** Speaks the item's English word aloud. */
private fun speakWord(context: Context, item: WordItem) {
    Speaker.say(context, item.word.en)
}

// Note screen: the user picks a mood and may add a short note.

@Composable
private fun NoteScreen(
    spec: AltSpec,
    standalone: Boolean,
    onDone: (String) -> Unit,
    onQuit: () -> Unit,
) {
    // Keyed by label, so the chosen mood and text reset when the action changes.
    val mood = remember(spec.label) { mutableStateOf<Mood?>(null) }
    val note = remember(spec.label) { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Palette.bg)
            .statusBarsPadding()
            .imePadding()
            .navigationBarsPadding()
            .padding(horizontal = 16.dp),
    ) {
        Row(Modifier.fillMaxWidth().height(48.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(spec.label, color = Palette.text, fontSize = 17.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onQuit) {
                // Standalone pages label cancel as returning; otherwise it reads as giving up, and
                // onQuit then settles an abandon.
                Text(if (standalone) "返回" else "算了", color = Palette.faint, fontSize = 14.sp)
            }
        }

        Text("最像哪一个？点一下就行", color = Palette.muted, fontSize = 13.sp, modifier = Modifier.padding(bottom = 14.dp))

        // 内容区独立滚动（输入法弹起时被收缩），底部操作贴输入法之上。
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
        ) {
            MoodGrid(mood.value) { mood.value = it }

            Spacer(Modifier.height(16.dp))
        }

        Text(spec.noteLabel.ifEmpty { "说点什么" }, color = Palette.faint, fontSize = 12.sp, modifier = Modifier.padding(bottom = 6.dp))
        PurposeField(
            value = note.value,
            placeholder = mood.value?.let { "关于「${it.label}」，想说点什么？" } ?: "也可以直接写一句",
            onChange = { note.value = it },
            minLines = 2,
        )

        Spacer(Modifier.height(10.dp))
        PrimaryAction(
            text = "记下了",
            enabled = mood.value != null || note.value.isNotBlank(),
            onClick = { noteScreenSubmit(onDone, mood, note) },
        )
        Spacer(Modifier.height(10.dp))
    }
}

// ── 记事模式 ─
private fun noteScreenMood(state: MutableState<Mood?>) = state.value

private fun noteScreenText(state: MutableState<String>) = state.value

// 按当前选择拼记录文本交给回调（录入文本可空）。
private fun noteScreenSubmit(
    onSave: (String) -> Unit,
    moodState: MutableState<Mood?>,
    textState: MutableState<String>,
) {
    // The combined text has three cases: with mood A and text " hi " it is "A｜hi"; with no mood it
    // is "hi"; with blank text it is "A".
    val mood = noteScreenMood(moodState)
    val text = noteScreenText(textState).trim()
    onSave(
        when {
            mood == null -> text
            text.isEmpty() -> mood.label
            else -> "${mood.label}｜$text"
        }
    )
}

// ── Compose 组件 ──────────────────
@Composable
private fun MoodGrid(mood: Mood?, onSelect: (Mood) -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        // Groups are drawn in the order byGroup returns them, with 16 dp between groups.
        Moods.byGroup().forEachIndexed { gi, (group, groupMoods) ->
            if (gi > 0) Spacer(Modifier.height(16.dp))
            Text(group, color = Palette.faint, fontSize = 12.sp,
                modifier = Modifier.padding(bottom = 8.dp))
            // 每组一排 4 格：weight(1) 等分铺满，不足一排时用空格占位，使各行方块对齐。
            Row(Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                groupMoods.forEach { m ->
                    val sel = mood?.label == m.label
                    MoodTile(m, sel, Modifier.weight(1f)) { onSelect(m) }
                }
                // A group of 3 moods gets 1 empty weighted spacer, so tiles keep a quarter of the
                // width like in full rows.
                repeat(4 - groupMoods.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

// ── 情绪方块 ─────────────────────────────────────────────────
@Composable
private fun MoodTile(mood: Mood, on: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // In dark theme the unselected icon tint is blended 45 % toward white so it stays readable on
    // the dark background.
    val tint = if (Palette.dark) lerp(mood.tint, Color.White, 0.45f) else mood.tint
    Column(modifier = modifier
        .clip(RoundedCornerShape(10.dp))
        .clickable { onClick() }
        .padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Box(modifier = Modifier.size(56.dp)
            .background(if (on) mood.tint else mood.tint.copy(alpha = if (Palette.dark) 0.22f else 0.10f), RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center) {
            WxIconView(mood.icon, if (on) Color.White else tint, size = 26.dp)
        }
        Spacer(Modifier.height(6.dp))
        Text(mood.label, color = if (on) Palette.text else Palette.muted,
             fontSize = 13.sp, fontWeight = if (on) FontWeight.Medium else FontWeight.Normal)
    }
}

// ── 工具 ─────────────────────────────────────────────────────
private fun fmtClock(s: Int) = if (s < 60) "$s" else "${s/60}:${(s%60).toString().padStart(2,'0')}"

// Centered card showing how many times today was blocked; the streak line
// only appears once it reaches two days.
@Composable
private fun BlockedFlash(times: Int, streak: Int) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            Modifier
                .background(Palette.surface, RoundedCornerShape(12.dp))
                .border(hairline(), Palette.stroke, RoundedCornerShape(12.dp))
                .padding(horizontal = 30.dp, vertical = 22.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // times is today's block count, which finishWith shows only when it is above zero.
            Text("今天挡下第 $times 次", color = Palette.text, fontSize = 18.sp)
            if (streak >= 2) {
                Gap(7)
                Text("连着 $streak 天", color = Palette.faint, fontSize = 13.sp)
            }
        }
    }
}
