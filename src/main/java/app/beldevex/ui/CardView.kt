/*
 * Renders one AI result card in Compose, stacking a header, an optional body of key/value rows and
 * a table, an optional note strip and an optional action bar in a single column. The card's tone
 * picks one accent color and icon that are reused across these sections. Each optional section
 * appears only when its data is non-empty and is preceded by a hairline divider, so dividers only
 * ever sit between visible sections. Button taps and a long press on the whole card go to the
 * caller through the two optional callbacks; the card keeps no state of its own.
 */
package app.beldevex.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beldevex.data.Card

/**
 * AI 卡片：tone → 强调色与图标，下排按钮点了交给 [onAct]（仅 known 的动作可点）。
 * [onLong]：长按回调。
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun AiCard(
    card: Card,
    modifier: Modifier = Modifier,
    onAct: ((Card.Act) -> Unit)? = null,
    onLong: (() -> Unit)? = null,
) {
    // Palette is read once into k; rows below also have a field named k, so r.k is a row's key
    // while plain k is the palette.
    val k = Palette
    // Tone picks the accent: OK uses the accent color, WARN the warning color, INFO the quiet
    // color; this one value then tints the icon, badge, note strip and their translucent
    // backgrounds.
    val tone = when (card.tone) {
        Card.Tone.OK -> k.accent
        Card.Tone.WARN -> k.warn
        Card.Tone.INFO -> k.quiet
    }
    val ico = when (card.tone) {
        Card.Tone.OK -> WxIcon.CHECK
        Card.Tone.WARN -> WxIcon.INFO
        Card.Tone.INFO -> WxIcon.SPARK
    }
    val shape = RoundedCornerShape(10.dp)
    // Only when onLong is given does the card get combinedClickable; its tap handler is empty, so
    // a tap does nothing while a long press calls onLong.
    Column(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(k.surface)
            .border(hairline(), k.stroke, shape)
            .then(if (onLong != null) Modifier.combinedClickable(onLongClick = onLong, onClick = {}) else Modifier),
    ) {
        // 头
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 13.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Icon tile is a 28dp rounded square filled with the tone color at 12% alpha, with the
            // icon drawn in the full tone color.
            Box(
                Modifier
                    .size(28.dp)
                    .background(tone.copy(alpha = 0.12f), RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center,
            ) { WxIconView(ico, tone, size = 16.dp) }
            Spacer(Modifier.width(9.dp))
            // weight(1f) gives the title block all width left after the icon tile and badge, so a
            // long title wraps to two lines and then ellipsizes instead of pushing the badge out.
            Column(Modifier.weight(1f)) {
                Text(
                    card.title,
                    color = k.text,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 20.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The subtitle and its 2dp gap are skipped when sub is blank or only whitespace,
                // so a title-only header gets no extra space.
                if (card.sub.isNotBlank()) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        card.sub,
                        color = k.faint,
                        fontSize = 12.sp,
                        lineHeight = 16.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Badge text falls back to the tone's fallback text when badge is blank; a non-blank
            // badge always wins, and if both are blank no chip or spacer is drawn.
            val chip = card.badge.ifBlank { card.tone.fallback }
            if (chip.isNotBlank()) {
                Spacer(Modifier.width(8.dp))
                Box(
                    Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(tone.copy(alpha = 0.10f))
                        .padding(horizontal = 6.dp, vertical = 3.dp),
                ) {
                    Text(chip, color = tone, fontSize = 11.sp, lineHeight = 14.sp)
                }
            }
        }

        // 正文：rows + table
        if (card.rows.isNotEmpty() || card.table.isNotEmpty()) {
            // Divider between header and body; the body block exists if either rows or table has
            // content.
            Box(Modifier.fillMaxWidth().height(hairline()).background(k.stroke))
            Column(Modifier.fillMaxWidth().padding(horizontal = 13.dp, vertical = 4.dp)) {
                card.rows.forEach { r ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
                        // A blank key drops the 46dp key column for that row, so its value starts
                        // at the left edge instead of lining up with keyed rows.
                        if (r.k.isNotBlank()) {
                            Text(
                                r.k,
                                color = k.faint,
                                fontSize = 12.5.sp,
                                lineHeight = 19.sp,
                                maxLines = 1,
                                modifier = Modifier.width(46.dp),
                            )
                        }
                        Column(Modifier.weight(1f)) {
                            Text(r.v, color = k.text, fontSize = 13.5.sp, lineHeight = 19.sp)
                            // The note line under a value is drawn only when non-blank, in the
                            // faint color and a smaller size.
                            if (r.note.isNotBlank()) {
                                Text(r.note, color = k.faint, fontSize = 11.5.sp, lineHeight = 16.sp)
                            }
                        }
                    }
                }
                if (card.table.isNotEmpty()) {
                    // The extra divider between rows and table appears only when both are present.
                    if (card.rows.isNotEmpty()) {
                        Spacer(Modifier.height(3.dp))
                        Box(Modifier.fillMaxWidth().padding(bottom = 3.dp).height(hairline()).background(k.stroke))
                    }
                    // Table row 0 is the header, drawn muted and medium weight, and the divider is
                    // drawn before row 1, directly under it; a 3-row table gives header, line,
                    // row, row, while a 1-row table shows just the header with no line.
                    card.table.forEachIndexed { i, tr ->
                        // 表头下方的分隔线
                        if (i == 1) Box(Modifier.fillMaxWidth().height(hairline()).background(k.stroke))
                        Row(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
                            // Every cell has weight 1f, so a row's cells split its width equally
                            // around 8dp spacers; three cells each get a third of the width left
                            // after 16dp of spacing.
                            tr.forEachIndexed { j, cell ->
                                if (j > 0) Spacer(Modifier.width(8.dp))
                                Text(
                                    cell,
                                    modifier = Modifier.weight(1f),
                                    color = if (i == 0) k.muted else k.text,
                                    fontSize = 12.5.sp,
                                    lineHeight = 18.sp,
                                    fontWeight = if (i == 0) FontWeight.Medium else null,
                                )
                            }
                        }
                    }
                }
            }
        }

        // 提醒条
        if (card.note.isNotBlank()) {
            Box(Modifier.fillMaxWidth().height(hairline()).background(k.stroke))
            Box(
                Modifier
                    .fillMaxWidth()
                    .background(tone.copy(alpha = 0.07f))
                    .padding(horizontal = 13.dp, vertical = 8.dp),
            ) {
                // Note strip text uses the tone color on a 7% tone background.
                Text(card.note, color = tone, fontSize = 12.5.sp, lineHeight = 18.sp)
            }
        }

        // 按钮：首钮为主按钮，其余为辅按钮；只有 known 的动作且有 onAct 时才可点
        if (card.actions.isNotEmpty()) {
            Box(Modifier.fillMaxWidth().height(hairline()).background(k.stroke))
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 9.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The first action is the primary button, filled and bordered in the button color;
                // the others use the alternate surface with a stroke border.
                card.actions.forEachIndexed { i, a ->
                    val primary = i == 0
                    // The box is clickable only when onAct exists and the action is known;
                    // otherwise it is drawn the same but taps are ignored.
                    Box(
                        Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(7.dp))
                            .background(if (primary) k.button else k.surfaceAlt)
                            .border(hairline(), if (primary) k.button else k.stroke, RoundedCornerShape(7.dp))
                            .then(if (onAct != null && a.known) Modifier.clickable { onAct(a) } else Modifier)
                            .padding(vertical = 8.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // A secondary label's color depends only on whether onAct exists, faint
                        // when null and quiet otherwise, whatever the action's known flag is.
                        Text(
                            a.label,
                            color = if (primary) k.onButton else if (onAct == null) k.faint else k.quiet,
                            fontSize = 13.sp,
                            lineHeight = 17.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}
