/*
 * A bottom tab bar and a permission reminder dialog. BottomTabs draws each TabSpec with its icon
 * and label, highlights the tab at the selected index and hands a tapped index back, so the caller
 * owns which tab is active. PermissionDialog lists each PermIssue as a row that runs its fix when
 * tapped. The dialog closes only through onDismiss, which is called by an outside tap, back, or
 * the 以后再说 button.
 */
package app.beldevex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 底部标签栏：[selected] 是 [tabs] 里的下标，点哪个把下标交给 [onSelect]。 */
@Composable
fun BottomTabs(tabs: List<TabSpec>, selected: Int, onSelect: (Int) -> Unit) {
    // Background comes before navigationBarsPadding, so the bar's color runs under the system
    // navigation bar while the tabs sit above it.
    Column(Modifier.fillMaxWidth().background(Palette.surfaceAlt).navigationBarsPadding()) {
        // A one-pixel line separates the bar from the page above it.
        Box(Modifier.fillMaxWidth().height(hairline()).background(Palette.stroke))
        Row(Modifier.fillMaxWidth().height(56.dp), verticalAlignment = Alignment.CenterVertically) {
            // Each tab gets weight 1 and so the same width; a selected index outside the list
            // highlights none.
            tabs.forEachIndexed { i, t ->
                val on = i == selected
                val tint = if (on) Palette.accent else Palette.text
                // clickable comes before padding, so the 6dp vertical padding also takes taps.
                Column(
                    Modifier.weight(1f).clickable { onSelect(i) }.padding(vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    // The selected tab draws its icon filled and in accent; the others are
                    // outlined in the text color.
                    WxIconView(t.icon, tint, filled = on, size = 24.dp)
                    Spacer(Modifier.height(3.dp))
                    Text(t.label, color = tint, fontSize = 10.sp, lineHeight = 12.sp)
                }
            }
        }
    }
}

/** 权限提醒：每行一项缺的权限，点了用它的 fix 去系统设置页打开。 */
@Composable
fun PermissionDialog(issues: List<PermIssue>, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Palette.surface,
        title = { Text("还有 ${issues.size} 项权限没开", color = Palette.text, fontSize = 17.sp) },
        text = {
            Column {
                issues.forEach { issue ->
                    Row(
                        Modifier.fillMaxWidth().clickable { issue.fix() }.padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(issue.title, color = Palette.text, fontSize = 16.sp)
                            Spacer(Modifier.height(2.dp))
                            Text(issue.why, color = Palette.faint, fontSize = 13.sp, lineHeight = 18.sp)
                        }
                        Spacer(Modifier.width(10.dp))
                        Text("去开启", color = Palette.accent, fontSize = 15.sp)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(
                    text = "以后再说",
                    color = Palette.muted,
                    fontSize = 16.sp
                )
            }
        },
    )
}
