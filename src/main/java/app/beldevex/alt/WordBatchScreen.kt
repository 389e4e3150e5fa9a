/*
 * Lists the words of one word card in a scrolling group, each row showing the English word above
 * its Chinese gloss. Tapping a row passes the English text and the current context to Speaker.say.
 * The screen holds no state of its own, so everything it shows comes from card.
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beldevex.data.Speaker
import app.beldevex.data.WordCard
import app.beldevex.ui.Group
import app.beldevex.ui.GroupHeader
import app.beldevex.ui.InsetDivider
import app.beldevex.ui.PageBar
import app.beldevex.ui.Palette
import app.beldevex.ui.WxIcon
import app.beldevex.ui.WxIconView

// 聊天里的一张词卡：这一批背过的词，点一行读一遍英文。
@Composable
fun WordBatchScreen(card: WordCard, onBack: () -> Unit) {
    // Read once during composition and captured by every row's click handler.
    val context = LocalContext.current
    Column(Modifier.fillMaxSize()) {
        PageBar(card.title, onBack)
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
            // The count in the header is card.count as given. It is not computed from words here.
            GroupHeader("${card.label} · ${card.count} 个")
            Group {
                card.words.forEachIndexed { i, w ->
                    if (i > 0) InsetDivider()
                    // The whole row is the tap target. clickable comes before padding, so taps on
                    // the padded area also speak the word.
                    Row(
                        Modifier.fillMaxWidth().clickable { Speaker.say(context, w.en) }
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) lets the text take the space the icon does not need, so long
                        // glosses wrap instead of pushing the icon off screen.
                        Column(Modifier.weight(1f)) {
                            Text(w.en, color = Palette.text, fontSize = 18.sp)
                            Spacer(Modifier.height(4.dp))
                            Text(w.cn, color = Palette.muted, fontSize = 13.sp, lineHeight = 18.sp)
                        }
                        Spacer(Modifier.width(10.dp))
                        // The sound icon is only a visual hint and has no click handler of its
                        // own.
                        WxIconView(WxIcon.SOUND, tint = Palette.faint, size = 18.dp)
                    }
                }
            }
            // Leaves space after the last row when the list is scrolled to the end.
            Spacer(Modifier.height(24.dp))
        }
    }
}
