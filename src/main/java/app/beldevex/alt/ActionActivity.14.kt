package app.beldevex.alt

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beldevex.ui.Gap
import app.beldevex.ui.Palette
import app.beldevex.ui.hairline

// Centered card showing how many times today was blocked; the streak line
// only appears once it reaches two days.
@Composable
private fun BlockedFlash(times: Int, streak: Int) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Background and border take the same 12.dp rounded shape so the outline follows the
        // filled corners; changing one radius alone would leave the stroke off the fill.
        Column(
            Modifier
                .background(Palette.surface, RoundedCornerShape(12.dp))
                .border(hairline(), Palette.stroke, RoundedCornerShape(12.dp))
                .padding(horizontal = 30.dp, vertical = 22.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The count is printed as passed, with no clamping, so zero or negative values show
            // unchanged.
            Text("今天挡下第 $times 次", color = Palette.text, fontSize = 18.sp)
            if (streak >= 2) {
                // The gap sits inside the condition, so a one-line card has no trailing space
                // under the count.
                Gap(7)
                Text("连着 $streak 天", color = Palette.faint, fontSize = 13.sp)
            }
        }
    }
}
