package app.beldevex.alt

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import app.beldevex.data.Recording
import app.beldevex.data.VoiceRecorder
import app.beldevex.ui.Gap
import app.beldevex.ui.Palette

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

private fun isHolding(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setHolding(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isLocked(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setLocked(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun holdSeconds(state: MutableIntState): Int {
    return state.intValue
}

private fun readStatusText(state: MutableState<String>): String {
    return state.value
}

private fun isPermissionAsked(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setPermissionAsked(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Sets holding before the permission check, so a hold starts even when recording cannot. onDenied
 * fires only while permissionAsked is false; after that a denied hold just proceeds silently.
 */
private fun startPoemHold(
    context: Context,
    recorder: VoiceRecorder,
    onDenied: () -> Unit,
    holding: MutableState<Boolean>,
    locked: MutableState<Boolean>,
    holdText: MutableState<String>,
    permissionAsked: MutableState<Boolean>
) {
    setHolding(holding, true)
    setLocked(locked, false)
    setHoldText(holdText, "")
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
    onCommit: (Recording) -> Unit,
    seconds: MutableIntState,
    holding: MutableState<Boolean>,
    locked: MutableState<Boolean>,
    holdText: MutableState<String>
) {
    // Reads the elapsed seconds before holding is cleared, so the count belongs to the hold that
    // is ending.
    val secs = holdSeconds(seconds)
    setHolding(holding, false)
    setLocked(locked, false)
    // Holds under 3 seconds are discarded and onCommit is not called. For example, 2 seconds
    // cancels the recorder and shows "2s" in the hint.
    if (secs < 3) {
        recorder.cancel()
        setHoldText(holdText, "才 " + secs + "s，念一遍再松手")
        return
    }
    // stop() is reached only when at least 3 seconds were held; cancel() covers every other exit.
    val rec = recorder.stop()
    onCommit(rec)
}

private fun dropPoemHold(
    recorder: VoiceRecorder,
    holding: MutableState<Boolean>,
    locked: MutableState<Boolean>,
    holdText: MutableState<String>
) {
    // Always cancels, whatever the elapsed time, so nothing from this hold reaches onCommit.
    setHolding(holding, false)
    setLocked(locked, false)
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
    // Water never calls onStart. It opens the sheet and marks the water step done together.
    if (spec.kind == AltKind.WATER) {
        setWaterSheetOpen(waterSheetOpen, true)
        setWaterDone(waterDone, true)
    } else {
        // Surrounding whitespace is trimmed before the poem text is passed on.
        onStart(readPoemText(poemText).trim())
    }
}

private fun isReadyByDefault(spec: AltSpec): Boolean {
    // Breath, kegel, timer and schulte start not ready. Generic is ready only when it has no
    // duration (seconds == 0). Every other kind is ready at once.
    return when (spec.kind) {
        AltKind.BREATH, AltKind.KEGEL, AltKind.TIMER, AltKind.SCHULTE -> false
        AltKind.GENERIC -> spec.seconds == 0
        else -> true
    }
}

@Composable
private fun WaterBody(drinking: Boolean, times: Int) {
    // Drinking drains to 0 over 750 ms; the refill back to 1 takes 900 ms.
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
        // times counts earlier cups, so times = 2 shows cup 3.
        Text("今天第 " + (times + 1) + " 杯", color = Palette.muted, fontSize = 14.sp)
    }
}
