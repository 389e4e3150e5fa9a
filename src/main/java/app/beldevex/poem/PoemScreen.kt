/*
 * Shows one poem at a time, or a list to pick one, and lets the user hold a bar to read the
 * current poem aloud; a hold that lasts long enough is saved as a study entry in the store. The
 * selected index, whether the list is open, and the recording flags are Compose state held in
 * PoemScreen; PoemList and PoemDetail only receive values and callbacks. Counts and study entries
 * are read from the store inside remember blocks keyed on version and refreshTick. A successful
 * save bumps refreshTick, so those reads run again on the next recomposition.
 */
package app.beldevex.poem

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import app.beldevex.data.AltLog
import app.beldevex.data.Store
import app.beldevex.data.VoiceRecorder
import app.beldevex.data.poemLearnedCount
import app.beldevex.data.poemLogs
import app.beldevex.data.poemReadCount
import app.beldevex.data.poemTimes
import app.beldevex.ui.Gap
import app.beldevex.ui.HoldToTalkBar
import app.beldevex.ui.HoldToTalkCard
import app.beldevex.ui.PageBar
import app.beldevex.ui.Palette
import app.beldevex.ui.QuoteBlock
import app.beldevex.ui.SectionLabel
import app.beldevex.ui.SubText
import app.beldevex.ui.VoiceGlyph
import app.beldevex.ui.VoicePlayer
import app.beldevex.ui.dayStartOfMillis
import app.beldevex.ui.fmtDayLabel
import app.beldevex.ui.fmtTime
import app.beldevex.ui.fmtVoice
import app.beldevex.ui.hairline
import app.beldevex.ui.rememberMicGate
import kotlinx.coroutines.delay

/**
 * Whole seconds a hold must reach before onCommit keeps the recording; anything shorter is
 * cancelled.
 */
private const val MIN_HOLD_SEC = 3

/** 古诗页：目录与诗帖切换，按住朗读记一遍。 */
@Composable
fun PoemScreen(
    store: Store,
    version: Int,
    preselected: String? = null,
    onBack: (() -> Unit)? = null,
    onOpenPoem: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The starting index is chosen in this order: preselected, then store.lastPoemTitle, then 0.
    // Each lookup whose indexOf returns -1 is turned into null by takeIf. For example, an unknown
    // preselected and an unknown saved title both give -1, so the index is 0. Only a change in
    // preselected resets the index; a version bump keeps the poem the user moved to.
    var index by remember(preselected) {
        mutableIntStateOf(
            (preselected?.let { Poems.indexOf(it) }?.takeIf { it >= 0 })
                ?: Poems.indexOf(store.lastPoemTitle).takeIf { it >= 0 } ?: 0,
        )
    }
    // 目录 ↔ 看诗：默认直接看诗，点右上角「目录」才打开目录
    var showList by remember { mutableStateOf(false) }
    // Only ever incremented, after a saved reading; it is part of the keys of the store reads
    // below so that they run again.
    var refreshTick by remember { mutableIntStateOf(0) }

    // 录音状态
    var holding by remember { mutableStateOf(false) }
    // Set through onCancelChange by HoldToTalkBar while the finger is down; it is cleared on every press,
    // commit and cancel.
    var armed by remember { mutableStateOf(false) }
    var heldSec by remember { mutableIntStateOf(0) }
    var hint by remember { mutableStateOf("") } // 短时提示，2.2s 清

    val context = LocalContext.current
    // One recorder lives for the whole time this screen is composed; onHoldStart, onSend, onCancel and
    // the dispose hook all act on this single instance.
    val recorder = remember { VoiceRecorder() }
    // 麦克风授权只请求一次
    var micAsked by remember { mutableStateOf(false) }
    // Called at most once per screen instance, guarded by micAsked in onHoldStart; its callback does
    // nothing.
    val micGate = rememberMicGate { }
    // 退出页若还在录，别让录音机孤悬
    // When the effect leaves, an active recording is cancelled and playback stops.
    DisposableEffect(Unit) {
        onDispose {
            if (recorder.recording) recorder.cancel()
            VoicePlayer.stop()
        }
    }

    // 计时
    LaunchedEffect(holding) {
        // When holding goes false, this effect is relaunched and resets the counter. The loop of
        // the previous launch is cancelled together with its coroutine.
        if (!holding) {
            heldSec = 0
            return@LaunchedEffect
        }
        val start = System.currentTimeMillis()
        heldSec = 0
        while (true) {
            delay(120)
            // Counts whole seconds from the press and polls every 120 ms, so heldSec trails the
            // real time by less than about 0.12 s. For example, after 2.95 s it still reads 2.
            heldSec = ((System.currentTimeMillis() - start) / 1000).toInt()
        }
    }
    // 提示 2.2s 后自清
    LaunchedEffect(hint) {
        // Each new hint relaunches this effect and cancels the delay of the one before, so the
        // latest hint always stays for a full 2.2 s. Clearing the hint relaunches the effect,
        // which then does nothing.
        if (hint.isNotEmpty()) {
            delay(2200)
            hint = ""
        }
    }

    // A map from each poem title to its reading count, read once per version and tick. It serves
    // both the list rows and the detail header.
    val times = remember(version, refreshTick) { Poems.all.associate { it.title to store.poemTimes(it.title) } }
    val learnedCount = remember(version, refreshTick) { store.poemLearnedCount() }
    val readCount = remember(version, refreshTick) { store.poemReadCount() }
    // poemLogs 按 version/tick/index 记忆，避免每次重组都重新查询
    val records = remember(version, refreshTick, index) { store.poemLogs(Poems.all[index].title) }

    // 底层列内放按住条；按住时计时卡片叠在底部
    Box(modifier.fillMaxSize().background(Palette.bg), contentAlignment = Alignment.TopStart) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        PageBar(
            title = "古诗",
            onBack = onBack,
            right = {
                Text(
                    text = if (showList) "看诗" else "目录", color = Palette.quiet, fontSize = 15.sp,
                    modifier = Modifier.clickable { showList = !showList },
                )
            },
        )

        Text(
            text = "已学 $learnedCount / ${Poems.all.size} 篇 · 共读过 $readCount 遍",
            color = Palette.muted, fontSize = 13.sp,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        )

        // When showList is true the list is shown; when it is false the poem detail is shown,
        // which is the default. The trailing label names the view the tap switches to.
        if (showList) {
            PoemList(
                current = index, timesOf = { times[it] ?: 0 },
                onPick = { i ->
                    index = i
                    store.lastPoemTitle = Poems.all[i].title
                    VoicePlayer.stop()
                    showList = false
                },
                modifier = Modifier.weight(1f),
            )
        } else {
            // Prev and next wrap around the list. With N poems, going back from 0 gives (0 - 1 +
            // N) % N = N - 1. Each step saves the new title and stops any playback from the old
            // poem's study entries.
            PoemDetail(
                poem = Poems.all[index], times = times[Poems.all[index].title] ?: 0, records = records,
                onPrev = {
                    index = (index - 1 + Poems.all.size) % Poems.all.size
                    store.lastPoemTitle = Poems.all[index].title
                    VoicePlayer.stop()
                },
                onNext = {
                    index = (index + 1) % Poems.all.size
                    store.lastPoemTitle = Poems.all[index].title
                    VoicePlayer.stop()
                },
                modifier = Modifier.weight(1f),
            )
        }

        // 提示行：默认微弱「按住念一遍，松手记一笔」；有提示时以警示色显示
        Box(Modifier.fillMaxWidth().height(22.dp), contentAlignment = Alignment.Center) {
            Text(
                text = hint.ifEmpty { "按住念一遍，松手记一笔" },
                color = if (hint.isEmpty()) Palette.faint else Palette.warn, fontSize = 12.sp,
            )
        }

        // onHoldStart sets holding even without microphone permission, so the timer still runs. It
        // only starts the recorder when RECORD_AUDIO is already granted.
        HoldToTalkBar(
            label = "按住 · 念一遍",
            holding = holding, cancelArmed = armed,
            onHoldStart = {
                holding = true; armed = false; hint = ""
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED
                ) recorder.start(context)
                else if (!micAsked) { micAsked = true; micGate() }
            },
            onCancelChange = { armed = it },
            onSend = {
                val sec = heldSec
                holding = false; armed = false
                if (sec < MIN_HOLD_SEC) { recorder.cancel(); hint = "才 ${sec}s，念一遍再松手" }
                else {
                    // heldSec was saved in sec before holding was cleared, because the relaunched
                    // timer effect resets it to 0. If stop returns null, the entry is saved with
                    // an empty path and a length of 0, which LearnRow shows as having no
                    // recording.
                    val r = recorder.stop()
                    // 记下读的是哪篇古诗
                    store.logAlt("学古诗", Poems.all[index].title, System.currentTimeMillis(), r?.path.orEmpty(), r?.ms ?: 0)
                    // Bumping the tick makes times, learnedCount, readCount and records read the
                    // store again, so the new entry shows up at once.
                    refreshTick++
                    onOpenPoem()
                }
            },
            onCancel = { recorder.cancel(); holding = false; armed = false; hint = "这一遍不算" },
        )
    }
    // 按住时的计时卡片，浮在底部导航栏之上
    if (holding) {
        // This card is drawn after the Column inside the same Box, so it sits on top of the page.
        // Its bottom padding keeps it above the hold bar.
        HoldToTalkCard(
            heldSec, armed,
            Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 70.dp),
        )
    }
    }
}

// =====================================================================
//  左 · 诗目
// =====================================================================
@Composable
private fun PoemList(current: Int, timesOf: (String) -> Int, onPick: (Int) -> Unit, modifier: Modifier = Modifier) {
    // LazyColumn：只组合可见行
    LazyColumn(modifier = modifier.fillMaxWidth()) {
        val indexed = Poems.all.withIndex().toList()
        // Rows are keyed by title, so titles must be unique; LazyColumn rejects duplicate keys.
        // Each row's index is taken from withIndex, so onPick gets the position in Poems.all.
        items(indexed, key = { it.value.title }) { (idx, p) ->
            // Counts are looked up by title, so poems sharing a title share a count.
            val t = timesOf(p.title)
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { onPick(idx) }
                    .background(Palette.surface)
                    .padding(horizontal = 16.dp, vertical = 13.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        p.title, color = if (idx == current) Palette.accent else Palette.text,
                        fontSize = 16.sp,
                    )
                    Gap(3)
                    // Previews the first line only; a poem with no lines shows an empty line.
                    Text(
                        p.lines.firstOrNull() ?: "",
                        color = Palette.faint, fontSize = 12.sp,
                        maxLines = 1,
                    )
                }
                // A count of zero shows empty text instead of "0 遍".
                Text(
                    if (t > 0) "$t 遍" else "",
                    color = Palette.faint, fontSize = 12.sp,
                    textAlign = TextAlign.End,
                )
            }
            // Divider line, inset from the start
            Box(
                Modifier.fillMaxWidth().background(Palette.surface ).padding(start = 16.dp)
                    .height(hairline()).background(Palette.stroke)
            )
        }
        // Bottom spacing item of the poem list.
        item {
            Spacer(
                modifier = Modifier.height(20.dp),
            )
        }
    }
}

// =====================================================================
//  右 · 诗帖
// =====================================================================
@Composable
private fun PoemDetail(
    poem: Poem, times: Int, records: List<AltLog>,
    onPrev: () -> Unit, onNext: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The whole detail, including the prev and next buttons, scrolls as one block inside the
    // weighted space it is given by the parent Column.
    Column(
        modifier = modifier.fillMaxWidth().background(Palette.surface)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(poem.title, color = Palette.text, fontSize = 26.sp, lineHeight = 36.sp)
        Gap(4)
        Text(poem.author, color = Palette.faint, fontSize = 13.sp)

        Gap(20)
        // 正文：20.sp，行距宽一档
        for (line in poem.lines) {
            Text(line, color = Palette.text, fontSize = 20.sp, lineHeight = 34.sp)
        }

        Gap(22)
        SectionLabel("译文")
        Gap(8)
        Text(poem.translation, color = Palette.muted, fontSize = 14.sp, lineHeight = 23.sp)

        Gap(18)
        SectionLabel("一句")
        Gap(8)
        QuoteBlock(poem.gloss)

        // The count line is shown only after at least one recorded reading, so a poem never read
        // shows no count.
        if (times > 0) { Gap(14); SubText("你已经读过 $times 遍", color = Palette.faint) }

        // 这一篇的学习记录：哪天、每次多长
        if (records.isNotEmpty()) {
            Gap(20); SectionLabel("学习记录"); Gap(4)
            // Rows appear in the order poemLogs returns them; no sorting is done here.
            for (r in records) LearnRow(r)
        }

        Gap(10)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start) {
            TextButton(onClick = onPrev, modifier = Modifier.weight(1f)) {
                Text(
                    text = "上一篇",
                    color = Palette.muted,
                    fontSize = 14.sp,
                )
            }
            TextButton(onClick = onNext, modifier = Modifier.weight(1f)) {
                Text(
                    text = "下一篇",
                    color = Palette.muted,
                    fontSize = 14.sp,
                )
            }
        }
        Gap(20)
    }
}

/** 一条学习记录：日期 + 时间 + 本次朗读多长，有音就点开静听原录。 */
@Composable
private fun LearnRow(r: AltLog) {
    // An entry with an empty voice path has a row that can't be clicked and shows no play button,
    // only the no-recording text.
    val hasVoice = r.voice.isNotEmpty()
    val playing = hasVoice && VoicePlayer.isPlaying(r.voice)
    // The date label is built from the start of the day that contains r.at, while the time uses
    // the exact instant.
    val date = fmtDayLabel(dayStartOfMillis(r.at))
    val time = fmtTime(r.at)
    Row(
        Modifier.fillMaxWidth()
            .clickable(enabled = hasVoice) { if (hasVoice) VoicePlayer.toggle(r.voice) }
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 竖排：日期时间 + 本次朗读时长
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("$date $time", color = Palette.text, fontSize = 14.sp, lineHeight = 20.sp)
            Gap(2)
            Text(
                if (hasVoice) "本次朗读 ${fmtVoice(r.durMs)}" else "没有录音",
                color = Palette.faint, fontSize = 12.sp,
            )
        }
        if (hasVoice) {
            Box(
                Modifier.size(34.dp)
                    .background(if (playing) Palette.accent.copy(alpha = 0.12f) else Palette.surfaceAlt, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                VoiceGlyph(playing, tint = if (playing) Palette.accent else Palette.text, size = 16.dp)
            }
        }
    }
    // A hairline divider is drawn under every row, the last one included.
    Box(Modifier.fillMaxWidth().height(hairline()).background(Palette.stroke))
}
