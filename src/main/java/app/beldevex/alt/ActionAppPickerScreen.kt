/*
 * A Compose screen that lets the user tie one installed app to a named action, or clear that tie.
 * The app list is loaded once on a background thread and filtered by a case-insensitive search
 * text. The screen shows a "no link" row followed by one row per app, and every row is drawn by
 * PickLine. Tapping any row saves the choice through store.setActionApp and then calls onBack, so
 * the screen closes right after saving. The value read from store.actionApp decides which row
 * shows the check mark.
 */
package app.beldevex.alt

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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.beldevex.data.Store
import app.beldevex.settings.AppItem
import app.beldevex.settings.loadApps
import app.beldevex.ui.AppAvatar
import app.beldevex.ui.Group
import app.beldevex.ui.GroupGap
import app.beldevex.ui.GroupHeader
import app.beldevex.ui.InsetDivider
import app.beldevex.ui.NoResult
import app.beldevex.ui.Palette
import app.beldevex.ui.PageBar
import app.beldevex.ui.WxIcon
import app.beldevex.ui.WxIconView
import app.beldevex.ui.fmtDuration

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 为某个动作选一个关联应用。
 *
 * store.actionApp(label) 空串 = 不关联。点一下即保存并返回。
 *
 * @param label   动作名
 * @param version 变化时重读当前关联的应用
 * @param onBack  返回上一页
 */
@Composable
fun ActionAppPickerScreen(store: Store, version: Int, label: String, onBack: () -> Unit) {
    // Holds the search text; while it is empty, every loaded app is shown and the "no link" group
    // appears.
    var q by remember { mutableStateOf("") }
    var apps by remember { mutableStateOf<List<AppItem>>(emptyList()) }
    var loaded by remember { mutableStateOf(false) }
    // version 作 remember key：变化时重读当前关联的应用。
    val cur = remember(version) { store.actionApp(label) }
    // Keyed on Unit, so the list is loaded once when the screen enters composition and is not
    // reloaded when version or q changes. loadApps runs on Dispatchers.IO, and loaded is set only
    // after it returns.
    LaunchedEffect(Unit) {
        apps = withContext(Dispatchers.IO) { loadApps() }
        loaded = true
    }
    // Recomputed on every recomposition; for example, q "ma" keeps an app labelled "Maps" because
    // the match ignores case.
    val shown = apps.filter { q.isEmpty() || it.label.contains(q, ignoreCase = true) }
    Column(Modifier.fillMaxSize()) {
        PageBar("关联应用", onBack)
        // 搜索框：普通圆角块，左上搜索占位。
        Box(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
                .background(Palette.surface, RoundedCornerShape(6.dp))
                .padding(horizontal = 12.dp, vertical = 9.dp)
        ) {
            // The Box stacks this placeholder under the text field, and it is drawn only while q
            // is empty.
            if (q.isEmpty()) Text("搜索应用", color = Palette.faint, fontSize = 15.sp)
            BasicTextField(
                value = q, onValueChange = { q = it },
                textStyle = TextStyle(color = Palette.text, fontSize = 15.sp),
                cursorBrush = SolidColor(Palette.accent),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            // Gated on loaded so that the empty list seen during loading does not flash a "nothing
            // found" message; the wording depends on whether a search text is set.
            if (loaded && shown.isEmpty())
                item { NoResult(if (q.isEmpty()) "没找到能打开的应用" else "没找到「$q」") }
            // "不关联"放在首格，仅在没有搜索词时显示。
            if (q.isEmpty()) {
                item {
                    GroupGap(); GroupHeader("关联")
                    Group {
                        // This row is checked when cur is the empty string, which means no app is
                        // linked; tapping it saves "" to clear the link.
                        PickLine("不关联", "做完这个动作照旧回桌面", cur.isEmpty(), {
                            store.setActionApp(label, ""); onBack()
                        })
                        InsetDivider(16.dp)
                    }
                    GroupGap(); GroupHeader("选一个应用")
                }
            }
            // Rows are keyed by package name, so they keep their identity as the filter adds or
            // removes entries around them.
            items(shown, key = { it.pkg }) { a ->
                Column(Modifier.background(Palette.surface)) {
                    // The subtitle shows this week's usage only when minutes > 0; otherwise it is
                    // empty, and PickLine leaves out the second line. The row is checked when its
                    // package equals cur.
                    PickLine(a.label,
                        sub = if (a.minutes > 0) "本周 " + fmtDuration(a.minutes) else "",
                        checked = a.pkg == cur,
                        onClick = { store.setActionApp(label, a.pkg); onBack() },
                        pkg = a.pkg)
                    InsetDivider(63.dp)
                }
            }
            item { }
        }
    }
}

/**
 * Draws one clickable row. The avatar appears only when pkg is non-empty, so the "no link" row,
 * which passes no pkg, has none. The weighted column pushes the check mark to the right edge, and
 * the title and subtitle are each cut to one line.
 */
@Composable
private fun PickLine(title: String, sub: String, checked: Boolean, onClick: () -> Unit, pkg: String = "") {
    Row(Modifier.fillMaxWidth().clickable { onClick() }.padding(horizontal = 16.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically) {
        if (pkg.isNotEmpty()) { AppAvatar(pkg, title, 40.dp); Spacer(Modifier.width(12.dp)) }
        Column(Modifier.weight(1f)) {
            Text(title, color = Palette.text, fontSize = 16.sp, maxLines = 1)
            if (sub.isNotEmpty()) { Spacer(Modifier.height(2.dp)); Text(sub, color = Palette.muted, fontSize = 13.sp, maxLines = 1) }
        }
        // 选中时在右侧打勾。
        if (checked) { Spacer(Modifier.width(10.dp)); WxIconView(WxIcon.CHECK, Palette.accent, size = 20.dp) }
    }
}
