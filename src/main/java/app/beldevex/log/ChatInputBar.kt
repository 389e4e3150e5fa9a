/*
 * Renders a chat composer bar that switches between a text field and a hold-to-talk button, with
 * an optional quoted-line strip above it, AI mode chips and a panel of quick phrases below it.
 * State per chat (draft text, voice/text mode, panel) is keyed on chatKey, while recording state
 * (holding, willCancel, secs, tip) drives both the talk button label and the floating
 * HoldToTalkCard. Text leaves through onSend from send(), and voice leaves through onSendVoice
 * from finishVoice() after the press is long enough. Focus is requested indirectly through
 * wantFocus, because the text field is composed only in text mode.
 */
package app.beldevex.log

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beldevex.data.Recording
import app.beldevex.data.VoiceRecorder
import app.beldevex.ui.HoldToTalkCard
import app.beldevex.ui.Palette
import app.beldevex.ui.WxIcon
import app.beldevex.ui.WxIconView
import app.beldevex.ui.holdToTalkGesture
import app.beldevex.ui.hairline
import app.beldevex.ui.rememberMicGate
import kotlinx.coroutines.delay

/**
 * A recording must reach at least this many whole seconds, counted by the timer below, so a hold
 * must last at least 1000 ms; a 900 ms hold counts as 0 and is discarded.
 */
private const val MIN_VOICE_SEC = 1
private val QUICK_PHRASES = listOf("只是习惯性点开", "本来只想看一眼", "下次少给 5 分钟", "这次确实有事")

@Composable
fun ChatInputBar(
    chatKey: String,
    onSend: (String) -> Unit,
    onSendVoice: (Recording) -> Unit,
    modifier: Modifier = Modifier,
    quote: Line? = null,
    quoteName: String = "",
    onClearQuote: () -> Unit = {},
    aiMode: Boolean = false,
    think: Boolean = false,
    onThink: (Boolean) -> Unit = {},
    web: Boolean = false,
    onWeb: (Boolean) -> Unit = {},
    busy: Boolean = false,
    onStop: () -> Unit = {},
) {
    // rememberSaveable keyed on chatKey gives each chat a fresh draft and mode when the key
    // changes, and keeps them across recreation of the saved state.
    var text by rememberSaveable(chatKey) { mutableStateOf("") }
    // remember(chatKey) closes the panel when the chat changes, but unlike the draft this is not
    // restored by saved state.
    var panelOpen by remember(chatKey) { mutableStateOf(false) }
    var voiceMode by rememberSaveable(chatKey) { mutableStateOf(false) }
    var holding by remember { mutableStateOf(false) }
    var willCancel by remember { mutableStateOf(false) }
    var secs by remember { mutableIntStateOf(0) }
    var tip by remember { mutableStateOf("") }
    // The field exists only in text mode, so a focus request waits until it is composed.
    var wantFocus by remember { mutableStateOf(false) }
    val kb = LocalSoftwareKeyboardController.current
    val fm = LocalFocusManager.current
    val fr = remember { FocusRequester() }
    val ctx = LocalContext.current
    val vr = remember { VoiceRecorder() }
    // If the bar leaves composition in the middle of a hold, the running recording is cancelled so
    // vr is not left recording.
    DisposableEffect(Unit) { onDispose { if (vr.recording) vr.cancel() } }
    // The gate is given a callback that switches into voice mode; whether and when that callback
    // runs is decided inside rememberMicGate.
    val gate = rememberMicGate { voiceMode = true }

    // Trims the draft and ignores blank input, so a message of only spaces neither sends nor
    // clears the field; after a send the field is emptied.
    fun send() {
        val m = text.trim(); if (m.isEmpty()) return
        onSend(m); text = ""
    }

    // Counts whole seconds of recording while the talk button is held.
    LaunchedEffect(holding) {
        // When a hold ends, this effect restarts with holding false and resets the counter to 0,
        // which is why finishVoice reads secs before it clears holding.
        if (!holding) { secs = 0; return@LaunchedEffect }
        val t0 = System.currentTimeMillis(); secs = 0
        // Polls every 80 ms and truncates the elapsed time to whole seconds, so 2950 ms shows as
        // 2; the loop ends only when holding changes and the effect is cancelled.
        while (true) { delay(80); secs = ((System.currentTimeMillis() - t0) / 1000).toInt() }
    }
    // Keyed on tip, so a new tip restarts the 2.2 s timer, while setting the same text again does
    // not restart it.
    LaunchedEffect(tip) { if (tip.isNotEmpty()) { delay(2200); tip = "" } }
    // A newly set quote moves the bar into text mode, closes the panel and queues focus, so the
    // user can type a reply at once.
    LaunchedEffect(quote) { if (quote != null) { voiceMode = false; panelOpen = false; wantFocus = true } }
    // Runs after the composition that puts the field back, so fr is attached to the BasicTextField
    // by the time requestFocus is called; wantFocus is reset so focus is requested only once.
    LaunchedEffect(voiceMode, wantFocus) { if (!voiceMode && wantFocus) { wantFocus = false; fr.requestFocus() } }

    fun beginVoice() {
        willCancel = false; tip = ""
        // If vr.start reports failure, holding stays false, so no timer or card appears and the
        // button label falls back to the tip.
        if (!vr.start(ctx)) { holding = false; tip = "麦克风没打开，再按一次"; return }
        holding = true
    }
    // Checks the duration first: below MIN_VOICE_SEC the recording is cancelled rather than
    // stopped, and a null result from vr.stop shows a retry tip instead of calling onSendVoice.
    fun finishVoice() {
        // secs must be captured before holding is cleared, because the holding effect resets it to
        // 0.
        val dur = secs; holding = false; willCancel = false
        if (dur < MIN_VOICE_SEC) { vr.cancel(); tip = "按住多说一会儿"; return }
        val rec = vr.stop()
        if (rec == null) { tip = "这次没录上，再试一次"; return }
        onSendVoice(rec)
    }

    // imePadding on the outer box lifts the whole bar, with any panel or quote strip, above the
    // on-screen keyboard.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(Palette.surfaceAlt)
            .imePadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(Modifier.fillMaxWidth()) {
            // A hairline-high strip in the stroke colour acts as the top divider of the bar.
            Box(Modifier.fillMaxWidth().height(hairline()).background(Palette.stroke))
            if (quote != null) {
                // The strip appears only while the caller supplies a quote, and its clear button
                // only reports through onClearQuote, so removing the quote is up to the caller.
                QuoteStrip(Chats.quoteOf(quote), quoteName, onClear = onClearQuote)
            }
            // The chips do not hold their own state: each one passes the inverted current value to
            // the caller, which must feed think and web back in for the chip to change.
            if (aiMode) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 10.dp, top = 7.dp, end = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ModeChip("深度思考", think) { onThink(!think) }
                    ModeChip("联网搜索", web) { onWeb(!web) }
                    Spacer(Modifier.weight(1f))
                    if (think) {
                        Text("先想再答，慢一些", color = Palette.faint, fontSize = 11.sp, maxLines = 1)
                    }
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 8.dp, vertical = 7.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Bottom,
            ) {
                Box(
                    modifier = Modifier
                        .width(34.dp)
                        .height(36.dp)
                        .clickable {
                            // In voice mode this switches back to the keyboard and queues focus.
                            // Otherwise it closes the panel, hides the keyboard and drops focus
                            // before asking the mic gate, whose callback turns voice mode on.
                            if (voiceMode) {
                                voiceMode = false
                                wantFocus = true
                            } else {
                                panelOpen = false
                                kb?.hide()
                                fm.clearFocus()
                                gate()
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    WxIconView(if (voiceMode) WxIcon.KEYBOARD else WxIcon.MIC, Palette.text, size = 22.dp)
                }
                Spacer(Modifier.width(4.dp))

                if (voiceMode) {
                    // Idle, armed-to-cancel and recording each get their own background colour.
                    val holdBg = when {
                        !holding -> Palette.field
                        willCancel -> Palette.warn
                        else -> Palette.button
                    }
                    // holdToTalkGesture drives the whole recording: start begins it, cancel-change
                    // arms or disarms cancelling, and release either sends through finishVoice or
                    // discards the recording in vr with a tip.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(36.dp)
                            .background(holdBg, RoundedCornerShape(5.dp))
                            .holdToTalkGesture(
                                onHoldStart = { beginVoice() },
                                onCancelChange = { willCancel = it },
                                onSend = { finishVoice() },
                                onCancel = { holding = false; willCancel = false; vr.cancel(); tip = "这一条不要了" },
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = when {
                                holding && willCancel -> "松开 取消"
                                holding -> "松开 发送 · ${clock(secs)}"
                                tip.isNotEmpty() -> tip
                                else -> "按住 说话"
                            },
                            color = if (holding) Color.White else Palette.text,
                            fontSize = 15.sp,
                            maxLines = 1,
                        )
                    }
                } else {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 36.dp)
                            .background(Palette.field, RoundedCornerShape(5.dp))
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        BasicTextField(
                            value = text,
                            onValueChange = { text = it },
                            modifier = Modifier
                                .fillMaxWidth()
                                .focusRequester(fr)
                                .onFocusChanged {
                                    // Focusing the field closes the quick panel, so the panel and
                                    // the keyboard are not both open.
                                    if (it.isFocused && panelOpen) panelOpen = false
                                },
                            textStyle = androidx.compose.ui.text.TextStyle(
                                color = Palette.text,
                                fontSize = 16.sp,
                                lineHeight = 21.sp,
                            ),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                            keyboardActions = KeyboardActions(onSend = { send() }),
                            maxLines = 4,
                            cursorBrush = androidx.compose.ui.graphics.SolidColor(Palette.accent),
                        )
                    }
                }

                Spacer(Modifier.width(8.dp))
                // The stop button takes precedence over everything while busy. Send appears only
                // in text mode with non-blank text, and in every other case the plus button shows.
                when {
                    busy -> {
                        Box(
                            modifier = Modifier
                                .height(36.dp)
                                .background(Palette.faint, RoundedCornerShape(5.dp))
                                .clickable { onStop() }
                                .padding(horizontal = 14.dp),
                            contentAlignment = Alignment.Center,
                        ) { Text("停止", color = Palette.surface, fontSize = 15.sp) }
                    }
                    !voiceMode && text.isNotBlank() -> {
                        Box(
                            modifier = Modifier
                                .height(36.dp)
                                .background(Palette.button, RoundedCornerShape(5.dp))
                                .clickable { send() }
                                .padding(horizontal = 14.dp),
                            contentAlignment = Alignment.Center,
                        ) { Text("发送", color = Palette.onButton, fontSize = 15.sp) }
                    }
                    else -> {
                        Box(
                            modifier = Modifier
                                .width(34.dp)
                                .height(36.dp)
                                .clickable {
                                    // Opening the panel forces text mode and hides the keyboard.
                                    // Closing it requests focus on the field, which brings the
                                    // keyboard back.
                                    val open = !panelOpen
                                    panelOpen = open
                                    if (open) {
                                        voiceMode = false
                                        kb?.hide()
                                        fm.clearFocus()
                                    } else {
                                        fr.requestFocus()
                                    }
                                },
                            contentAlignment = Alignment.Center,
                        ) { WxIconView(WxIcon.PLUS, Palette.text, size = 22.dp) }
                    }
                }
            }

            if (panelOpen) {
                QuickPanel(
                    onPick = { phrase ->
                        text = if (text.isNotBlank()) "$text $phrase" else phrase
                        panelOpen = false
                        fr.requestFocus()
                    },
                )
            }
        }

        // Drawn as a later child of the outer Box, the card overlays the bar, and its negative
        // offset places it 110 dp above the bar's top edge.
        if (holding) {
            HoldToTalkCard(
                seconds = secs,
                cancelArmed = willCancel,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = (-110).dp),
            )
        }
    }
}

@Composable
private fun ModeChip(label: String, on: Boolean, onClick: () -> Unit) {
    // When on, the chip uses the accent colour at 13% alpha as its fill and the full accent colour
    // for its label; when off, it uses the field and muted colours.
    Box(
        modifier = Modifier
            .height(28.dp)
            .background(
                if (on) Palette.accent.copy(alpha = 0.13f) else Palette.field,
                RoundedCornerShape(14.dp),
            )
            .clickable { onClick() }
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (on) Palette.accent else Palette.muted,
            fontSize = 13.sp,
            maxLines = 1,
        )
    }
}

@Composable
private fun QuoteStrip(text: String, name: String, onClear: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 8.dp, top = 6.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // IntrinsicSize.Min sizes this row to its content, so the fillMaxHeight accent bar is
        // exactly as tall as the name and text lines beside it.
        Row(
            modifier = Modifier
                .weight(1f)
                .height(IntrinsicSize.Min)
                .background(Palette.field, RoundedCornerShape(5.dp))
                .padding(horizontal = 9.dp, vertical = 7.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                Modifier
                    .width(2.5.dp)
                    .fillMaxHeight()
                    .background(Palette.accent, RoundedCornerShape(1.5.dp)),
            )
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                // Without a name, the name line and its 1 dp gap are both left out, leaving only
                // the one-line, ellipsized quote text.
                if (name.isNotEmpty()) {
                    Text(
                        name,
                        color = Palette.faint,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(1.dp))
                }
                Text(
                    text,
                    color = Palette.muted,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        Box(
            modifier = Modifier
                .size(26.dp)
                .clickable { onClear() },
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .size(17.dp)
                    .background(Palette.faint, RoundedCornerShape(9.dp)),
                contentAlignment = Alignment.Center,
            ) { Text("×", color = Palette.surface, fontSize = 12.sp, lineHeight = 12.sp) }
        }
    }
}

@Composable
private fun QuickPanel(onPick: (String) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        Text("常用的一句", color = Palette.muted, fontSize = 13.sp)
        Spacer(Modifier.height(10.dp))
        // chunked(2) makes rows of two, so the four phrases form two full rows; the spacer before
        // each row after the first separates them.
        val rows = QUICK_PHRASES.chunked(2)
        rows.forEachIndexed { i, row ->
            if (i > 0) Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                for (p in row) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(44.dp)
                            .background(Palette.field, RoundedCornerShape(6.dp))
                            .clickable { onPick(p) }
                            .padding(horizontal = 8.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(p, color = Palette.text, fontSize = 14.sp, maxLines = 2)
                    }
                }
                // With an odd count, the last row gets an empty weighted spacer, so its single
                // button keeps half the width instead of stretching across.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/**
 * Formats seconds as minutes:seconds with zero-padded seconds and unpadded minutes, e.g. 5 gives
 * "0:05", 75 gives "1:15" and 600 gives "10:00".
 */
private fun clock(seconds: Int): String {
    val m = seconds / 60
    val s = seconds % 60
    return "$m:${s.toString().padStart(2, '0')}"
}
