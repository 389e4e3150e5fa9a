package app.beldevex.alt

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beldevex.settings.appNameOf
import app.beldevex.ui.AppAvatar
import app.beldevex.ui.Palette

/**
 * Shows the app for pkg as one row with its avatar and name.
 */
@Composable
private fun LinkedAppHint(pkg: String) {
    // Keyed on pkg, so the name lookup runs again only when the package changes, not on every
    // recomposition.
    val detailName = remember(pkg) { appNameOf(pkg) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Palette.surface)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppAvatar(pkg, detailName, 28.dp)
        Spacer(Modifier.width(10.dp))
        // The weight gives this column only the width left after the avatar and spacer, so a long
        // name is cut by the ellipsis instead of overflowing the row.
        Column(modifier = Modifier.weight(1f)) {
            Text("打开", color = Palette.faint, fontSize = 12.sp)
            Spacer(Modifier.height(2.dp))
            Text(detailName, color = Palette.text, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
