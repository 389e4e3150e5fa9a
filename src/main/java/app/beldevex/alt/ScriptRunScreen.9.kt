package app.beldevex.alt

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beldevex.data.ScriptAi
import app.beldevex.data.ScriptStep
import app.beldevex.data.Store
import app.beldevex.data.WebSearch
import app.beldevex.ui.Palette
import app.beldevex.ui.hairline

// Runs a lookup for a script step and shows its progress, failure or results.
@Composable
private fun LookupStep(store: Store, label: String, step: ScriptStep, onDone: (String) -> Unit) {
    // Null means the lookup has not returned yet, and the when below shows the progress view.
    var looked by remember { mutableStateOf<ScriptAi.Looked?>(null) }
    // Keyed on Unit, so the lookup runs once while this composable stays in composition. A new
    // label or step at the same position does not start another lookup.
    LaunchedEffect(Unit) { looked = ScriptAi.lookup(store, label, step) }
    val u = LocalUriHandler.current

    // Copied to a local val so the when branches can smart-cast it; a delegated var cannot be
    // smart-cast.
    val l = looked
    when (l) {
        null -> {
            Column(
                Modifier.fillMaxWidth().padding(top = 26.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 1.5.dp,
                    color = Palette.accent
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    "正在查：${step.text}",
                    color = Palette.muted, fontSize = 14.sp,
                    lineHeight = 20.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                )
                // The count is clamped for display only. A count of 0 shows 1, and 12 shows 8.
                Text(
                    "搜 ${step.count.coerceIn(1, 8)} 条，挑出你要的几项。几秒钟。",
                    color = Palette.faint, fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp)
                )
            }
            Bottom("不等了，跳过", true) { onDone("") }
        }
        is ScriptAi.Looked.Fail -> {
            Text(
                l.why, color = Palette.text, fontSize = 20.sp, fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(top = 28.dp, bottom = 8.dp)
            )
            Hint("查不到就不摆数字。这一步跳过，不用你编。")
            Bottom("跳过这步", true) { onDone("") }
        }
        is ScriptAi.Looked.Ok -> {
            Text(
                "查的是：${step.text}",
                color = Palette.faint, fontSize = 12.sp, lineHeight = 17.sp,
                modifier = Modifier.padding(bottom = 10.dp)
            )
            l.rows.forEachIndexed { i, r ->
                if (i > 0) Box(Modifier.fillMaxWidth().height(hairline()).background(Palette.stroke))
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        r.field, color = Palette.muted, fontSize = 13.sp,
                        modifier = Modifier.width(84.dp).padding(top = 2.dp), lineHeight = 21.sp
                    )
                    Text(r.value, color = Palette.text, fontSize = 16.sp, modifier = Modifier.weight(1f), lineHeight = 24.sp)
                    // r.src is 1-based, so src 1 maps to hits[0]. A value of 0 or past the end
                    // gives null, and the row shows no source tag.
                    val src = l.hits.getOrNull(r.src - 1)
                    if (src != null) {
                        Text(
                            "s${r.src}", color = Palette.quiet, fontSize = 11.sp,
                            modifier = Modifier
                                .padding(start = 6.dp, top = 4.dp)
                                .clickable { openLookupSource(u, src) }
                                .padding(2.dp)
                        )
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
            Box(Modifier.fillMaxWidth().height(hairline()).background(Palette.stroke))
            Text(
                "出处 · 值都是从这些页面抄的", color = Palette.faint, fontSize = 12.sp,
                modifier = Modifier.padding(top = 10.dp, bottom = 4.dp)
            )
            // Only the first five hits are listed, numbered s1 to s5 to match r.src. A row whose
            // src is 6 or more still gets a clickable tag, but its page is not in this list.
            l.hits.take(5).forEachIndexed { i, h ->
                Row(
                    Modifier.fillMaxWidth().clickable { openSearchHit(u, h) }.padding(vertical = 6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        "s${i + 1}", color = Palette.quiet, fontSize = 11.sp,
                        modifier = Modifier.width(24.dp).padding(top = 3.dp)
                    )
                    Column(Modifier.weight(1f)) {
                        Text(h.title, color = Palette.muted, fontSize = 13.sp, lineHeight = 18.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        // Keeps the first ten characters of the date and drops blank parts, so no
                        // stray " · " appears. With a blank site, only the date is shown.
                        val meta = listOf(h.site, h.date.take(10)).filter { it.isNotBlank() }.joinToString(" · ")
                        if (meta.isNotBlank()) Text(meta, color = Palette.faint, fontSize = 11.sp, lineHeight = 16.sp)
                    }
                }
            }
            Bottom("看完了", true) { onDone("") }
        }
    }
}

/**
 * Blank urls are ignored. Any exception from openUri is dropped, so a failed open leaves the
 * screen unchanged.
 */
private fun openLookupSource(u: UriHandler, h: WebSearch.Hit) {
    if (h.url.isBlank()) return
    try { u.openUri(h.url) } catch (_: Exception) {}
}

private fun openSearchHit(u: UriHandler, h: WebSearch.Hit) {
    if (h.url.isBlank()) return
    try { u.openUri(h.url) } catch (_: Exception) {}
}
