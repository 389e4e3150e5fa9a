package app.beldevex.alt

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beldevex.ui.Palette
import app.beldevex.ui.WxIconView

// ── 情绪方块 ─────────────────────────────────────────────────
@Composable
private fun MoodTile(mood: Mood, on: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val dark = Palette.dark
    // In dark mode the unselected icon tint is mixed 45% toward white so it stays readable on a
    // dark background; the solid selected tile still uses the raw mood.tint.
    val tint = if (dark) lerp(mood.tint, Color.White, 0.45f) else mood.tint
    Column(modifier = modifier
        .clip(RoundedCornerShape(10.dp))
        .clickable { onClick() }
        .padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        // A selected tile is filled with the full tint; an unselected one is a faint wash at 22%
        // alpha in dark mode and 10% in light mode.
        Box(modifier = Modifier.size(56.dp)
            .background(if (on) mood.tint else mood.tint.copy(alpha = if (Palette.dark) 0.22f else 0.10f), RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center) {
            // The icon turns white only when it sits on the solid selected fill.
            WxIconView(mood.icon, if (on) Color.White else tint, size = 26.dp)
        }
        Spacer(Modifier.height(6.dp))
        Text(mood.label, color = if (on) Palette.text else Palette.muted,
             fontSize = 13.sp, fontWeight = if (on) FontWeight.Medium else FontWeight.Normal)
    }
}

// ── 工具 ─────────────────────────────────────────────────────
private fun fmtClock(s: Int) = if (s < 60) "$s" else "${s/60}:${(s%60).toString().padStart(2,'0')}"
