/*
 * Shows a prompt for one app package and the minutes it was just used in a row, with two choices.
 * Adding it widens the store's watched set by union. Declining leaves the store alone. Both
 * choices then call onLog, so the caller decides where to go next.
 */
package app.beldevex.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.beldevex.data.InAppTargets
import app.beldevex.data.Store
import app.beldevex.ui.AppAvatar
import app.beldevex.ui.Group
import app.beldevex.ui.GroupGap
import app.beldevex.ui.PageBar
import app.beldevex.ui.Palette

/**
 * pkg is looked up for a display name and avatar, and minutes only shapes the subtitle text.
 */
@Composable
fun SuggestScreen(
    store: Store,
    pkg: String,
    minutes: Int,
    onBack: () -> Unit,
    onLog: () -> Unit,
) {
    // Keyed on pkg, so the name lookup reruns only when the package changes, not on every
    // recomposition.
    val appName = remember(pkg) { appNameOf(pkg) }
    Column(Modifier.fillMaxSize()) {
        PageBar(appName, onBack)
        // weight(1f) gives the body whatever height PageBar leaves and lets it scroll when the
        // groups overflow.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
        ) {
            GroupGap()
            Group {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 18.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AppAvatar(pkg, appName, 64.dp)
                    Spacer(Modifier.width(16.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            appName,
                            color = Palette.text,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Medium,
                            lineHeight = 24.sp,
                        )
                        Spacer(Modifier.height(6.dp))
                        // Minutes of zero or less skip the duration and show a fixed fallback
                        // line, so fmtMinutes only ever sees positive values here.
                        Text(
                            if (minutes > 0) "刚才连着用了 ${fmtMinutes(minutes)}"
                            else "用得有点久了",
                            color = Palette.muted,
                            fontSize = 13.sp,
                            lineHeight = 18.sp,
                        )
                    }
                }
            }
            GroupGap()
            Group {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                        .clickable {
                            // A package that InAppTargets reports as a host contributes its
                            // defaultsOf set instead of itself. Any other package contributes just
                            // itself.
                            val add = if (InAppTargets.isHost(pkg)) InAppTargets.defaultsOf(pkg)
                            else setOf(pkg)
                            // Reads the current watched set and writes back the union, so entries
                            // already present stay single and nothing is removed.
                            store.setWatched(store.watched() + add)
                            // Called only after setWatched has returned, so the store write comes
                            // before onLog.
                            onLog()
                        },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("加进拦截名单", color = Palette.accent, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                }
            }
            GroupGap()
            // Leaves the store unchanged and only calls onLog.
            Group {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                        .clickable { onLog() },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("先不加", color = Palette.text, fontSize = 16.sp)
                }
            }
        }
    }
}

/**
 * Splits minutes into hours and remainder with the hours unit. For example, 45 gives "45 分钟", 120
 * gives "2 小时", and 135 gives "2 小时 15 分钟".
 */
private fun fmtMinutes(m: Int): String = when {
    m < 60 -> "$m 分钟"
    // An exact multiple of 60 drops the minutes part instead of printing zero minutes.
    m % 60 == 0 -> "${m / 60} 小时"
    else -> "${m / 60} 小时 ${m % 60} 分钟"
}
