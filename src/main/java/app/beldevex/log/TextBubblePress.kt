package app.beldevex.log

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

class TextBubblePress(private val pressed: MutableState<Boolean>) : suspend PressGestureScope.(Offset) -> Unit {
    override suspend fun invoke(scope: PressGestureScope, offset: Offset) {
        // Pressed until the pointer is released or the gesture is cancelled.
        pressed.value = true
        // The release result is ignored, so release and cancel both clear pressed.
        scope.tryAwaitRelease()
        pressed.value = false
    }
}
