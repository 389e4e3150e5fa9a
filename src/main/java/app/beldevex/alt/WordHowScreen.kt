/*
 * Shows the current word book's study settings and progress, and lets the user change the batch
 * size or clear the book's progress. The three store reads are cached and run again only when the
 * parent's version or the local refresh counter changes. Each dialog writes to the store, bumps
 * refresh so this screen reads again, and calls onChanged so the parent can react.
 */
package app.beldevex.alt

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beldevex.data.Store
import app.beldevex.ui.Group
import app.beldevex.ui.GroupGap
import app.beldevex.ui.GroupHeader
import app.beldevex.ui.InsetDivider
import app.beldevex.ui.PageBar
import app.beldevex.ui.Palette
import app.beldevex.ui.Cell
import app.beldevex.ui.WxIcon
import app.beldevex.ui.WxIconView

@Composable
fun WordHowScreen(store: Store, version: Int, onBack: () -> Unit, onChanged: () -> Unit = {}) {
    // Bumping this after a store write is what makes the remembered reads below run again; without
    // it the screen would keep stale values until the parent changes version.
    var refresh by remember { mutableIntStateOf(0) }
    var showCountDialog by remember { mutableStateOf(false) }
    var showClearDialog by remember { mutableStateOf(false) }

    // Each read is keyed on both version and refresh, so a change from either the parent or this
    // screen reloads all three together.
    val size = remember(version, refresh) { store.wordSize() }
    val stats = remember(version, refresh) { store.wordStats() }
    val wordbook = remember(version, refresh) { store.wordBook() }

    Column(Modifier.fillMaxSize()) {
        PageBar("怎么背", onBack)
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
            GroupHeader("一次背多少")
            Group {
                Cell("每次背几个", value = "$size 个", chevron = true, onClick = { showCountDialog = true })
                InsetDivider()
                Cell("复习节奏", "5 分钟 · 30 分钟 · 12 小时 · 1 天 · 2 天 · 4 天 · 7 天 · 15 天 · 30 天", "艾宾浩斯")
            }
            GroupGap()

            GroupHeader("「${wordbook.name}」的进度")
            Group {
                Cell("背过", value = "${stats.seen} 个")
                InsetDivider()
                Cell("待复习", value = "${stats.due} 个")
                InsetDivider()
                Cell("背住了", value = "${stats.mastered} 个")
                InsetDivider()
                // The position is read on every recomposition rather than remembered, and the +1
                // shows it as one-based, so a stored 0 in a 100-word book displays 1 / 100.
                Cell("背到第几个", value = "${store.wordPos() + 1} / ${wordbook.count}")
                // The clear option appears only while the cached stats report something seen, and
                // it disappears once a re-read after clearing reports zero.
                if (stats.seen > 0) {
                    InsetDivider()
                    Cell("清空这本的进度", danger = true, onClick = { showClearDialog = true })
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    // This dialog has only a cancel button because tapping a row applies the choice at once.
    if (showCountDialog) {
        AlertDialog(onDismissRequest = { showCountDialog = false }, confirmButton = {
            TextButton(onClick = { showCountDialog = false }) { Text("取消", color = Palette.muted) }
        },
            containerColor = Palette.surface,
            title = { Text("每次背几个") },
            text = {
                Column {
                    // The choices are fixed, so a stored size outside this list leaves no row
                    // checked.
                    for (n in listOf(5, 10, 15, 20, 30)) {
                        Row(
                            Modifier.fillMaxWidth()
                                .clickable { store.setWordSize(n); refresh++; onChanged(); showCountDialog = false }
                                .padding(vertical = 11.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text("$n 个", Modifier.weight(1f), color = Palette.text, fontSize = 15.sp)
                            // The check mark compares against the cached size, which matches the
                            // store again after refresh forces a reload.
                            if (n == size) WxIconView(WxIcon.CHECK, Palette.accent, size = 18.dp)
                        }
                    }
                }
            })
    }

    // Confirming clears progress, reloads and notifies in the same order as the size dialog, while
    // dismissing or tapping outside closes the dialog with no change.
    if (showClearDialog) {
        AlertDialog(
            onDismissRequest = { showClearDialog = false },
            title = { Text("清空这本的进度") },
            text = { Text("背过的记录会全部清掉") },
            containerColor = Palette.surface,
            confirmButton = {
                TextButton(onClick = {
                    store.clearWordProgress()
                    refresh++; onChanged(); showClearDialog = false
                }) { Text("清空", color = Palette.danger) }
            },
            dismissButton = { TextButton(onClick = { showClearDialog = false }) { Text("取消", color = Palette.muted) } })
    }
}
