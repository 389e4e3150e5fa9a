package app.beldevex.alt

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beldevex.data.Recording
import app.beldevex.data.VoiceRecorder
import app.beldevex.data.WordBatch
import app.beldevex.poem.Poem
import app.beldevex.poem.Poems
import app.beldevex.ui.Gap
import app.beldevex.ui.HoldToTalkBar
import app.beldevex.ui.HoldToTalkCard
import app.beldevex.ui.Palette
import app.beldevex.ui.PageBar
import app.beldevex.ui.PrimaryAction
import app.beldevex.ui.rememberMicGate
import kotlinx.coroutines.delay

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
    onPoemDone: (Recording) -> Unit,
    onQuit: () -> Unit,
) {
    // NoteScreen takes over all state and both buttons, so none of the state below is created for
    // NOTE.
    if (spec.kind == AltKind.NOTE) {
        NoteScreen(spec, standalone, onDone, onQuit)
        return
    }
    // 每个 spec 独立记住自己的状态（按 label 作 key，切换动作时重置）
    val note = remember(spec.label) { mutableStateOf("") } // 完成反馈，完成时随 onDone 回传
    val ready = remember(spec.label) { mutableStateOf(isReadyByDefault(spec)) }
    val waterDone = remember(spec.label) { mutableStateOf(false) }
    val committing = remember(spec.label) { mutableStateOf(false) }
    // 长按说话——按住说、放开停。
    val lpHolding = remember { mutableStateOf(false) } // 指针是否按在麦片上（长按中）
    val lpListening = remember { mutableStateOf(false) }
    val lpSec = remember { mutableIntStateOf(0) } // 本段已说秒数（计时器读数）
    val lpHint = remember { mutableStateOf("") }
    val ctx = LocalContext.current
    val voice = remember { VoiceRecorder() }
    val lpArmed = remember { mutableStateOf(false) }
    val micGate = rememberMicGate {}

    // 离开页面时释放录音器
    DisposableEffect(Unit) {
        // The recorder is released once, when this screen leaves composition.
        onDispose { voice.release() }
    }

    // 按住期间每 150ms 刷新已说秒数；松开即归零
    LaunchedEffect(lpHolding.value) {
        if (!lpHolding.value) {
            lpSec.intValue = 0
            return@LaunchedEffect
        }
        val start = System.currentTimeMillis()
        lpSec.intValue = 0
        while (true) {
            delay(150L)
            lpSec.intValue = ((System.currentTimeMillis() - start) / 1000L).toInt()
        }
    }

    // 提示文案显示一会儿后自动清空
    LaunchedEffect(lpHint.value) {
        if (lpHint.value.isNotEmpty()) {
            delay(2200L)
            lpHint.value = ""
        }
    }

    // 点完成后稍作停留，再回传
    LaunchedEffect(committing.value) {
        if (committing.value) {
            delay(850L)
            onDone(note.value.trim())
        }
    }

    // A GENERIC spec with no seconds shows the static StepsPage instead of a timer.
    val stepsPage = spec.kind == AltKind.GENERIC && spec.seconds == 0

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
                    // WATER is skipped because WaterBody gets times itself. For POEM the count is
                    // poems learned; for the rest it is the upcoming run, so times = 2 reads "今天第
                    // 3 次".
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
                        // Each timed body calls back when it finishes, which unlocks the done
                        // button.
                        AltKind.BREATH -> BreathBody(spec.rounds) { ready.value = true }
                        AltKind.KEGEL -> KegelBody(spec.rounds) { ready.value = true }
                        AltKind.TIMER -> TimerBody(spec.seconds, spec.steps) { ready.value = true }
                        AltKind.SCHULTE ->
                            SchulteBody(
                                bestSec = bestSec,
                                onComplete = { elapsedMs, mistakes ->
                                    val s = "%.1f".format(elapsedMs / 1000f)
                                    note.value =
                                        "25 格 · 用时 $s 秒" +
                                            if (mistakes > 0) " · 点错 $mistakes 次" else " · 一次没错"
                                    ready.value = true
                                },
                                onReset = {
                                    ready.value = false
                                    note.value = ""
                                }
                            )
                        AltKind.GENERIC ->
                            TimerBody(spec.seconds, spec.steps) { ready.value = true }
                        // With no poem given, Poems.all must hold at least one entry.
                        AltKind.POEM -> PoemBody(poem ?: Poems.all[0])
                        AltKind.WORDS -> WordsBody(batch = batch, hint = batchHint)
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
                    // The callbacks are, in order: start on press, listening-state change, commit
                    // on release, and drop on cancel.
                    HoldToTalkBar(
                        "按住 · 念一遍",
                        lpHolding.value,
                        lpListening.value,
                        { startPoemHold(ctx, voice, micGate, lpHolding, lpListening, lpHint, lpArmed) },
                        { lpListening.value = it },
                        { commitPoemHold(voice, onPoemDone, lpSec, lpHolding, lpListening, lpHint) },
                        { dropPoemHold(voice, lpHolding, lpListening, lpHint) },
                    )
                } else {
                    val doneLabel = spec.doneLabel
                    // ready starts from isReadyByDefault(spec). WORDS also needs a non-null,
                    // non-empty batch.
                    val enabled = ready.value &&
                        (spec.kind != AltKind.NOTE || note.value.isNotBlank()) &&
                        (spec.kind != AltKind.WORDS || (batch != null && !batch.isEmpty()))
                    // WATER lights its done state first and hands off after the commit delay.
                    // Every other kind reports at once.
                    PrimaryAction(doneLabel, enabled, onClick = {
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

        // The card is shown only while the pointer is held. real tells it whether the recorder is
        // actually listening.
        if (lpHolding.value) {
            HoldToTalkCard(
                sec = lpSec.intValue,
                real = lpListening.value,
                modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding()
                    .padding(bottom = 78.dp),
            )
        }
    }
}

private const val FLASH_MS = 1100L
private const val POEM_MIN_HOLD_SEC = 3
private const val SCHULTE_SIDE = 5
