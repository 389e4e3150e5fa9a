/*
 * Turns marked-up text into Compose layout: RichText parses the string once per text value into
 * blocks and stacks them in a column, giving each block kind its own sizing, markers or
 * background. Every text-bearing block except code goes through RichLine, which builds the styled
 * inline text and, when a link callback is given and the text holds links, watches taps to report
 * the tapped link's URL. RichLine keeps the latest text layout in state so a tap position can be
 * mapped back to a character offset, and taps that arrive before the first layout are ignored.
 * Code blocks skip inline styling and show their text verbatim in monospace.
 */
package app.beldevex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.beldevex.data.Card

/**
 * Renders marked-up text as native Compose styled text.
 *
 * Block structure (headings, paragraphs, lists, blockquotes, code, tables, rules, cards) comes from
 * [Rich.parse]; inline styling comes from [Rich.inlineOf]. Inline links stay tappable and are
 * delivered through [onLink].
 */
@Composable
fun RichText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Palette.text,
    fontSize: TextUnit = 17.sp,
    lineHeight: TextUnit = 25.sp,
    accent: Color = Palette.accent,
    quoteColor: Color = Palette.muted,
    codeBg: Color = Palette.surfaceAlt,
    linkColor: Color = Palette.quiet,
    onLink: ((String) -> Unit)? = null,
    onCardAct: ((Card.Act) -> Unit)? = null,
) {
    // Parsing is keyed only on text, so recompositions for colour or size changes reuse the same
    // block list.
    val blocks = remember(text) { Rich.parse(text) }
    val boldWeight = FontWeight.SemiBold
    // Top offset for bullet dots, scaled from the line height so the 4dp dot sits near the first
    // text line; with the default 25sp line height it is 9sp converted to dp.
    val markerGap = with(LocalDensity.current) {
        (lineHeight * 0.36f).toDp()
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        for (block in blocks) {
            when (block) {
                is Rich.Block.Head -> {
                    // Levels 1 and 2 share the larger size and every deeper level shares the
                    // smaller one, so with the default 17sp a level-2 head is 19.55sp and a
                    // level-3 head 17.68sp; lineHeight stays unchanged.
                    val headSize = if (block.level <= 2) fontSize * 1.15f else fontSize * 1.04f
                    RichLine(
                        block.text,
                        onLink,
                        color,
                        headSize,
                        lineHeight,
                        codeBg.copy(alpha = 0.6f),
                        linkColor,
                        fontWeight = boldWeight,
                    )
                }

                is Rich.Block.Para -> RichLine(
                    block.text,
                    onLink,
                    color,
                    fontSize,
                    lineHeight,
                    codeBg.copy(alpha = 0.6f),
                    linkColor,
                )

                is Rich.Block.Items -> Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    // Numbers come from the row position, so an ordered list always reads 1., 2.,
                    // 3. whatever numbering its source used.
                    block.rows.forEachIndexed { index, row ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The ordered marker column is wider and end-aligned so the periods of
                            // one- and two-digit numbers line up; the bullet column is
                            // start-aligned and pushed down by markerGap.
                            Box(
                                modifier = Modifier
                                    .width(if (block.ordered) 21.dp else 14.dp)
                                    .padding(top = if (block.ordered) 0.dp else markerGap),
                                contentAlignment = if (block.ordered) Alignment.TopEnd else Alignment.TopStart,
                            ) {
                                if (block.ordered) {
                                    // Two sp smaller than the body but given the same lineHeight,
                                    // so the number shares the first line's height with the row's
                                    // text.
                                    Text(
                                        "${index + 1}.",
                                        color = accent,
                                        fontSize = (fontSize.value - 2f).sp,
                                        lineHeight = lineHeight,
                                    )
                                } else {
                                    Box(
                                        Modifier
                                            .size(4.dp)
                                            .background(accent, CircleShape),
                                    )
                                }
                            }
                            Spacer(Modifier.width(if (block.ordered) 7.dp else 6.dp))
                            // weight(1f) gives the text all width left after the marker and
                            // spacer, so long items wrap instead of pushing past the row.
                            RichLine(
                                row,
                                onLink,
                                color,
                                fontSize,
                                lineHeight,
                                codeBg.copy(alpha = 0.6f),
                                linkColor,
                                Modifier.weight(1f),
                            )
                        }
                    }
                }

                is Rich.Block.Quote -> Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(IntrinsicSize.Min),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Because the parent row is measured at IntrinsicSize.Min, fillMaxHeight here
                    // stretches the 2dp bar exactly to the quoted text's height.
                    Box(
                        Modifier
                            .width(2.dp)
                            .fillMaxHeight()
                            .background(quoteColor.copy(alpha = 0.45f), RoundedCornerShape(1.dp)),
                    )
                    Spacer(Modifier.width(9.dp))
                    // Quotes are drawn in quoteColor and one sp smaller, and unlike paragraphs
                    // they pass codeBg at full alpha to the inline styling.
                    RichLine(
                        block.text,
                        onLink,
                        quoteColor,
                        (fontSize.value - 1f).sp,
                        lineHeight,
                        codeBg,
                        linkColor,
                        Modifier
                            .weight(1f)
                            .padding(vertical = 1.dp),
                    )
                }

                is Rich.Block.Code -> Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(6.dp))
                        .background(codeBg)
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Both size and line height drop by 3sp, so the defaults become 14sp on 22sp
                    // lines.
                    Text(
                        block.text,
                        color = color,
                        fontSize = (fontSize.value - 3f).sp,
                        fontFamily = FontFamily.Monospace,
                        lineHeight = (lineHeight.value - 3f).sp,
                    )
                }

                is Rich.Block.Table -> Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(6.dp))
                        .background(codeBg.copy(alpha = 0.6f)),
                    verticalArrangement = Arrangement.Top,
                ) {
                    // Row 0 is treated as the header: it is bold, and the divider is drawn just
                    // before row 1, so a one-row table has no divider.
                    block.rows.forEachIndexed { rowIndex, cells ->
                        // Divider between the header row and the body
                        if (rowIndex == 1) {
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .height(hairline())
                                    .background(Palette.stroke),
                            )
                        }
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 8.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Each cell takes an equal weight within its own row, so columns line
                            // up only when rows have the same cell count.
                            cells.forEachIndexed { cellIndex, cell ->
                                if (cellIndex > 0) {
                                    Spacer(Modifier.width(7.dp))
                                }
                                RichLine(
                                    cell,
                                    onLink,
                                    color,
                                    (fontSize.value - 2f).sp,
                                    (lineHeight.value - 3f).sp,
                                    codeBg,
                                    linkColor,
                                    Modifier.weight(1f),
                                    fontWeight = if (rowIndex == 0) boldWeight else null,
                                )
                            }
                        }
                    }
                }

                // Rule is matched by identity rather than with is, so it is a single object with
                // no fields.
                Rich.Block.Rule -> Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 1.dp)
                        .height(hairline())
                        .background(Palette.stroke),
                )

                is Rich.Block.Card -> AiCard(card = block.spec, onAct = onCardAct)
            }
        }
    }
}

/**
 * Styles one run of inline markup and, if links exist and onLink is set, makes them tappable by
 * hit-testing the measured layout.
 */
@Composable
private fun RichLine(
    raw: String,
    onLink: ((String) -> Unit)?,
    color: Color,
    fontSize: TextUnit,
    lineHeight: TextUnit,
    codeBg: Color,
    linkColor: Color,
    modifier: Modifier = Modifier,
    fontWeight: FontWeight? = null,
) {
    // The bold weight for inline styling is fixed at SemiBold; the fontWeight parameter instead
    // applies to the whole text, as in table headers and headings.
    val inline = remember(raw, color, codeBg, linkColor) {
        Rich.inlineOf(raw, FontWeight.SemiBold, codeBg, color, linkColor)
    }

    // Keyed on inline so a new text discards the old layout, and tap handling waits for the new
    // one to be measured.
    var layout by remember(inline) { mutableStateOf<TextLayoutResult?>(null) }
    val linkModifier = if (onLink != null && inline.links.isNotEmpty()) {
        Modifier.pointerInput(inline) {
            awaitEachGesture {
                // requireUnconsumed = false lets a tap start here even when another handler has
                // already consumed the down event.
                awaitFirstDown(requireUnconsumed = false)
                // A null result means the gesture was cancelled rather than released, which counts
                // as no tap.
                val up = waitForUpOrCancellation() ?: return@awaitEachGesture
                // Read at release time through the state delegate, so the hit test uses the most
                // recent layout, not the one present when the gesture began.
                val measured = layout
                if (measured == null) {
                    return@awaitEachGesture
                }
                // The release position, not the press position, picks the character; e.g. an
                // offset of 12 matches a link spanning 10 until 15, since end is exclusive.
                val offset = measured.getOffsetForPosition(up.position)
                val link = inline.links.firstOrNull { offset >= it.start && offset < it.end }
                    ?: return@awaitEachGesture
                // Only a hit on a link consumes the release, so taps on plain text still reach
                // parent handlers.
                up.consume()
                onLink(link.url)
            }
        }
    } else {
        // With no callback or no links, no pointer handler is installed at all.
        Modifier
    }

    // onTextLayout stores each new measurement so the tap handler can turn positions into
    // character offsets.
    Text(
        text = inline.text,
        modifier = modifier.then(linkModifier),
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
        lineHeight = lineHeight,
        onTextLayout = { layout = it },
    )
}
