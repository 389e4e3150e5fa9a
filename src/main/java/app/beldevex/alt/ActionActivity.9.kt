package app.beldevex.alt

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beldevex.data.WordBatch
import app.beldevex.ui.Gap
import app.beldevex.ui.InsetDivider
import app.beldevex.ui.Palette
import app.beldevex.ui.WxIcon
import app.beldevex.ui.WxIconView

// 显示复习标签
@Composable
private fun ReviewTag() {
    // A 999dp corner radius is larger than any tag height, so the tag is always a full pill;
    // softWrap false keeps it on one line.
    Text(
        text = "复习",
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(Color(0xFFFFF1C8))
            .padding(horizontal = 6.dp, vertical = 1.dp),
        color = Color(0xFFAA6410),
        fontSize = 10.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        softWrap = false
    )
}

// 显示单词列表
@Composable
private fun WordsBody(batch: WordBatch?, batchHint: String) {
    // A null or empty batch shows the hint instead of a list; an empty hint falls back to the
    // default message.
    if (batch == null || batch.isEmpty()) {
        Text(
            text = batchHint.ifEmpty { "这本词本读不出来，回动作信息页换一本" },
            modifier = Modifier.fillMaxWidth(),
            color = Palette.faint,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            lineHeight = 19.sp
        )
        return
    }

    // Read the context here, during composition, because the clickable lambda below is not
    // composable and cannot read LocalContext itself.
    val context = LocalContext.current
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(batch.label, color = Palette.faint, fontSize = 12.sp)
        Gap(10)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(Palette.surface)
        ) {
            // The divider goes only between rows, so none appears above the first item.
            batch.items.forEachIndexed { i, it ->
                if (i > 0) InsetDivider(16.dp)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { openWordItem(context, it) } // 整行可点
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // This column takes all width left over, so the sound icon keeps its 18dp size
                    // at the far right.
                    Column(Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The weight lets the English word shrink and ellipsize, so the review
                            // tag after it stays fully visible on long words.
                            Text(
                                text = it.word.en,
                                modifier = Modifier.weight(1f),
                                color = Palette.text,
                                fontSize = 18.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            if (it.review) { // 复习词补标签
                                Spacer(Modifier.width(6.dp))
                                ReviewTag()
                            }
                        }
                        Spacer(Modifier.height(4.dp))
                        // 中文释义最多两行，超出省略
                        Text(
                            text = it.word.cn,
                            color = Palette.muted,
                            fontSize = 13.sp,
                            lineHeight = 18.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    Spacer(Modifier.width(10.dp))
                    WxIconView(WxIcon.SOUND, tint = Palette.faint, size = 18.dp) // 声波图标
                }
            }
        }
    }
}
