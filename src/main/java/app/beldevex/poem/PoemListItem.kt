package app.beldevex.poem

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.beldevex.ui.Gap
import app.beldevex.ui.Palette
import app.beldevex.ui.hairline

class PoemListItem(items: List<IndexedValue<Poem>>, timesOf: (String) -> Int, onPick: (Int) -> Unit, current: Int)  {

    val items = items
    val timesOf = timesOf
    val onPick = onPick
    val current = current

    @Composable
    fun LazyItemScope.Item(i: Int) {
        // idx is the poem's index in the full list, while i is only the row position, so picks and
        // highlighting use idx.
        val (idx, p) = items[i]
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

}
