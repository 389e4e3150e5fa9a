package app.beldevex.alt

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beldevex.data.Speaker
import app.beldevex.data.WordItem
import app.beldevex.ui.Palette

/** Speaks the item's English word aloud. */
private fun wordsBodyLambda(context: Context, item: WordItem) {
    Speaker.say(context, item.word.en)
}

/**
 * Order matters: clip comes before background so the fill takes the rounded corners, and padding
 * comes last so the spacing sits inside the filled area.
 */
@Composable
private fun ReviewTag() {
    Text(
        "复习",
        modifier = Modifier
            .clip(RoundedCornerShape(3.dp))
            .background(Palette.field)
            .padding(horizontal = 4.dp, vertical = 1.dp),
        color = Palette.muted,
        fontSize = 10.sp
    )
}
