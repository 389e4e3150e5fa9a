package app.beldevex.alt

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beldevex.data.Store
import app.beldevex.data.Wordbook
import app.beldevex.data.Wordbooks
import app.beldevex.ui.GroupGap
import app.beldevex.ui.GroupHeader
import app.beldevex.ui.InsetDivider
import app.beldevex.ui.NoResult
import app.beldevex.ui.PageBar
import app.beldevex.ui.Palette
import app.beldevex.ui.WxIcon
import app.beldevex.ui.WxIconView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 词库：搜索 + 分类 + 已下载/下载中/选中。下载时就地露进度。
@Composable
fun WordbankScreen(store: Store, version: Int, onBack: () -> Unit, onChanged: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // rev is a local counter bumped after every selection change, so the downloaded set and
    // current id below are re-read even before the caller's version changes.
    var rev by remember { mutableIntStateOf(0) }
    var query by remember { mutableStateOf("") }
    // busy holds the id of the book being downloaded, or an empty string when none is, so at most
    // one download runs from this screen at a time.
    var busy by remember { mutableStateOf("") }

    // The catalog is loaded once and kept; it has no key, so a change to version or rev does not
    // reload it.
    val catalog = remember { Wordbooks.catalog(ctx) }
    // After a download raises rev from 0 to 1, this key changes and the store is queried again, so
    // the new book shows as downloaded and current.
    val downloaded = remember(version, rev) { store.downloadedBooks().map { it.id }.toSet() }
    val current = remember(version, rev) { store.wordBookId() }

    // Matching ignores case and looks at both name and category; a blank query, even one made only
    // of spaces, returns the whole catalog.
    val filtered = remember(query) {
        if (query.isBlank()) catalog else catalog.filter {
            it.name.contains(query, true) || it.category.contains(query, true)
        }
    }
    // groupBy keeps categories in the order they first appear in filtered, and books keep their
    // catalog order inside each group.
    val grouped = remember(filtered) { filtered.groupBy { it.category } }

    Column(Modifier.fillMaxSize()) {
        PageBar("词库", onBack)
        Box(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
                .background(Palette.surface, RoundedCornerShape(6.dp))
                .padding(horizontal = 12.dp, vertical = 9.dp)
        ) {
            // The hint sits under the text field in the same Box and shows only while the query is
            // truly empty.
            if (query.isEmpty()) {
                Text("搜索词本，比如 考研 / 雅思 / CET-6", color = Palette.faint, fontSize = 15.sp)
            }
            BasicTextField(
                value = query, onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = Palette.text, fontSize = 15.sp),
                singleLine = true, cursorBrush = SolidColor(Palette.accent)
            )
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            // The empty message and the groups never appear together, because grouped is empty
            // exactly when filtered is.
            if (filtered.isEmpty()) item { NoResult("词库里没有「$query」") }
            // Header keys get an "h-" prefix to keep them apart from the book ids used as row
            // keys, since keys in one LazyColumn must be unique.
            grouped.forEach { (cat, books) ->
                item(key = "h-$cat") { GroupGap(); GroupHeader(cat) }
                items(books, key = { it.id }) { wb ->
                    Column(Modifier.background(Palette.surface)) {
                        BankLine(wb, selected = wb.id == current, done = wb.id in downloaded,
                            downloading = busy == wb.id) {
                            // Tapping a downloaded book only switches to it; tapping the current
                            // book does nothing.
                            if (wb.id in downloaded) {
                                if (wb.id != current) { store.setWordBook(wb.id); rev += 1; onChanged() }
                            } else {
                                // While a download runs, taps on other undownloaded books are
                                // ignored.
                                if (busy.isEmpty()) {
                                    // busy is set before the coroutine starts, so the row shows
                                    // progress at once and a second tap is rejected.
                                    busy = wb.id
                                    scope.launch {
                                        try {
                                            val n = Wordbooks.download(ctx, wb)
                                            // The book is recorded and made current before rev
                                            // changes, so the recomputed values see both updates.
                                            store.addDownloaded(wb, n)
                                            store.setWordBook(wb.id)
                                            rev += 1; onChanged()
                                            Toast.makeText(ctx, "「${wb.name}」${n} 个词，已换成这本", Toast.LENGTH_SHORT).show()
                                        } catch (e: CancellationException) {
                                            // Cancellation is rethrown, so leaving the screen
                                            // stops the download without a failure toast.
                                            throw e
                                        } catch (e: Exception) {
                                            // Any other error shows a toast, with a fixed fallback
                                            // text when the exception has no message; finally
                                            // clears busy on every path, so the list never stays
                                            // locked.
                                            Toast.makeText(ctx, "下载失败：${e.message ?: "网络不通"}", Toast.LENGTH_SHORT).show()
                                        } finally { busy = "" }
                                    }
                                }
                            }
                        }
                        InsetDivider(16.dp)
                    }
                }
            }
        }
    }
}

@Composable
private fun BankLine(book: Wordbook, selected: Boolean, done: Boolean, downloading: Boolean, onClick: () -> Unit) {
    // The row cannot be clicked while its own download runs, so the same download cannot be
    // started twice.
    Row(
        Modifier.fillMaxWidth().clickable(enabled = !downloading, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            // Long names are cut to one line, and the weighted column takes only the width the
            // status leaves.
            Text(book.name, color = Palette.text, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(3.dp))
            Text(book.sizeText, color = Palette.muted, fontSize = 13.sp)
        }
        Spacer(Modifier.width(12.dp))
        // The first true branch wins: downloading beats selected, and selected beats done, so the
        // current book shows the check rather than the downloaded label.
        when {
            downloading -> Text("下载中…", color = Palette.muted, fontSize = 14.sp)
            selected -> WxIconView(WxIcon.CHECK, Palette.accent, size = 20.dp)
            done -> Text("已下载", color = Palette.faint, fontSize = 14.sp)
            else -> Text("下载", color = Palette.accent, fontSize = 14.sp)
        }
    }
}
