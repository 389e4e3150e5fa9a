/*
 * Shows the word books in two groups, those bundled with the app and those downloaded, lets the
 * user pick the active book, and links to the catalog plus a dialog for deleting downloads. Store
 * reads are cached with remember and keyed on a local refresh counter and the caller's version.
 * Every write through choose or remove bumps refresh so the next recomposition rereads them, and
 * then calls onChanged so the caller can react. BookLine draws one tappable row with size,
 * category, reading progress and a check mark for the active book.
 */
package app.beldevex.alt

import androidx.compose.foundation.clickable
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beldevex.data.Store
import app.beldevex.data.Wordbook
import app.beldevex.data.Wordbooks
import app.beldevex.ui.Cell
import app.beldevex.ui.Group
import app.beldevex.ui.GroupGap
import app.beldevex.ui.GroupHeader
import app.beldevex.ui.InsetDivider
import app.beldevex.ui.PageBar
import app.beldevex.ui.Palette
import app.beldevex.ui.WxIcon
import app.beldevex.ui.WxIconView

// 单词本：随包带的永远在那儿，下载的可以删，各自背到哪儿分开记。
@Composable
fun WordbookScreen(
    store: Store,
    version: Int,
    onBack: () -> Unit,
    onStore: () -> Unit,
    onChanged: () -> Unit
) {
    // Incrementing refresh invalidates the three remember blocks below, so books, current and
    // downloaded are reread from Store on the next recomposition; a change in version from the
    // caller does the same.
    var refresh by remember { mutableIntStateOf(0) }
    val books = remember(refresh, version) { store.wordbooks() }
    val current = remember(refresh, version) { store.wordBookId() }
    val downloaded = remember(refresh, version) { store.downloadedBooks() }
    val context = LocalContext.current
    // Keyed on nothing, so the catalog count is read once while this screen stays in composition
    // and is not reread on refresh or version changes.
    val catalogSize = remember { Wordbooks.catalog(context).size }
    var confirmRemove by remember { mutableStateOf(false) }

    // Tapping the book that is already active returns early, so there is no Store write, no reread
    // and no onChanged call.
    fun choose(id: String) {
        if (id == current) return
        store.setWordBook(id)
        refresh++
        onChanged()
    }
    // The emptiness check queries Store directly because downloaded still holds the list from
    // before this removal until the next recomposition; the dialog closes only once nothing
    // downloaded is left.
    fun remove(book: Wordbook) {
        store.removeDownloaded(book.id)
        refresh++
        onChanged()
        if (store.downloadedBooks().isEmpty()) confirmRemove = false
    }

    Column(Modifier.fillMaxSize()) {
        PageBar("单词本", onBack = onBack)

        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
        ) {
            GroupHeader("随包带的")
            Group {
                // The i > 0 check puts dividers only between rows, never before the first one.
                books.filter { it.builtin }.forEachIndexed { i, book ->
                    if (i > 0) InsetDivider()
                    // Progress comes from store.wordPos on every composition rather than from a
                    // remembered value, and it is passed on as seen.
                    BookLine(book, book.id == current, store.wordPos(book.id), { choose(book.id) })
                }
            }
            // This group depends on books containing a non-builtin entry, while the delete entry
            // at 108 depends on the separate downloadedBooks query.
            if (books.any { !it.builtin }) {
                GroupGap()
                GroupHeader("下载的")
                Group {
                    books.filter { !it.builtin }.forEachIndexed { i, book ->
                        if (i > 0) InsetDivider()
                        BookLine(book, book.id == current, store.wordPos(book.id), { choose(book.id) })
                    }
                }
            }
            GroupGap()
            GroupHeader("更多")
            Group {
                // The subtitle uses the catalog count remembered at 57.
                Cell(
                    "去词库找",
                    subtitle = "还有 $catalogSize 本",
                    chevron = true,
                    onClick = onStore
                )
                // The delete entry is offered only when Store reports at least one downloaded
                // book.
                if (downloaded.isNotEmpty()) {
                    InsetDivider()
                    Cell(
                        "删掉下载的词本",
                        danger = true,
                        onClick = { confirmRemove = true }
                    )
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    // Tapping a row removes that book at once, with no second confirmation, and the dialog stays
    // open for further removals; the only button just closes it.
    if (confirmRemove) {
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            confirmButton = { TextButton(onClick = { confirmRemove = false }) { Text("关闭", color = Palette.muted) } },
            containerColor = Palette.surface,
            text = {
                Column {
                    // The list uses the downloaded snapshot, which updates after each removal once
                    // refresh has triggered a reread.
                    downloaded.forEach { book ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable { remove(book) }
                                .padding(vertical = 11.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                book.name,
                                color = Palette.text,
                                fontSize = 15.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f)
                            )
                            Spacer(Modifier.width(12.dp))
                            Text("删掉", color = Palette.warn, fontSize = 14.sp)
                        }
                    }
                    Text(
                        "删掉之后想再用，回词库重新下载就行。",
                        color = Palette.faint,
                        fontSize = 13.sp,
                        lineHeight = 18.sp
                    )
                }
            },
            title = { Text("删掉下载的词书", color = Palette.text, fontSize = 17.sp) }
        )
    }
}

@Composable
private fun BookLine(book: Wordbook, selected: Boolean, seen: Int, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(book.name, color = Palette.text, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(3.dp))
            // The detail line is built as sizeText, then " · category" if the category is
            // non-empty, then progress if seen > 0. seen is shown one-based, so seen = 4 reads
            // "背到第 5 个", and seen = 0 adds nothing.
            val detail = buildString {
                append(book.sizeText)
                if (book.category.isNotEmpty()) append(" · ").append(book.category)
                if (seen > 0) append(" · 背到第 ").append(seen + 1).append(" 个")
            }
            Text(detail, color = Palette.muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Only the selected book gets the trailing check icon, along with its spacer.
        if (selected) {
            Spacer(Modifier.width(10.dp))
            WxIconView(WxIcon.CHECK, Palette.accent, size = 20.dp)
        }
    }
}
