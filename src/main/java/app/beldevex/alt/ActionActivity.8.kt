package app.beldevex.alt

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beldevex.poem.Poem
import app.beldevex.ui.Gap
import app.beldevex.ui.InsetDivider
import app.beldevex.ui.Palette

// Composables that draw the numbered steps list and the body of a poem.

@Composable
private fun StepsBody(steps: List<String>) {
    // An empty list draws nothing at all, so no empty rounded card appears.
    if (steps.isEmpty()) return
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Palette.surface),
    ) {
        // Dividers go only between rows. The 44.dp indent equals 14 padding + 20 badge + 10
        // spacer, so each line starts under the step text.
        steps.forEachIndexed { i, s ->
            if (i > 0) InsetDivider(indent = 44.dp)
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A 20.dp box with a 10.dp corner radius is a full circle.
                Box(
                    Modifier.size(20.dp).background(Palette.surfaceAlt, RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // The index is zero-based, so steps are numbered from 1.
                    Text("${i + 1}", color = Palette.muted, fontSize = 12.sp)
                }
                Spacer(Modifier.width(10.dp))
                // The weight takes the remaining width, so long steps wrap beside the badge.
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
