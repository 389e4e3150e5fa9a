package app.beldevex.alt

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beldevex.ui.Palette
import app.beldevex.ui.PrimaryAction
import app.beldevex.ui.hairline

// Primary action at the bottom of a step, with spacing above and below.
@Composable
private fun Bottom(text: String, enabled: Boolean, onClick: () -> Unit) {
    Spacer(Modifier.height(20.dp))
    PrimaryAction(text, enabled, onClick)
    Spacer(Modifier.height(12.dp))
}

// Full-width button; non-primary enabled buttons get a hairline border.
@Composable
private fun WideButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    primary: Boolean = false,
    onClick: () -> Unit,
) {
    // Disabled takes precedence over primary in every style choice, so a disabled primary button
    // looks the same as a disabled secondary one. Only enabled non-primary buttons get the border,
    // and clickable(enabled = false) ignores taps while the button stays visible.
    Box(
        modifier = modifier
            .height(46.dp)
            .background(
                if (!enabled) Palette.surfaceAlt else if (primary) Palette.accent else Palette.surface,
                RoundedCornerShape(8.dp),
            )
            .then(
                if (primary || !enabled) Modifier
                else Modifier.border(hairline(), Palette.stroke, RoundedCornerShape(8.dp))
            )
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Text color follows the same disabled-then-primary order as the background, so each fill
        // keeps its matching text color.
        Text(
            text,
            color = if (!enabled) Palette.faint else if (primary) Palette.onButton else Palette.text,
            fontSize = 16.sp,
        )
    }
}
