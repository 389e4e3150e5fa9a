/*
 * Layout pieces for list-style pages: a top bar, grouped rows, dividers, text styles and a
 * hand-drawn arrow. Group holds Cell rows and GroupHeader and GroupGap space the groups. Cell's
 * top and bottom lines and InsetDivider all use hairline, which is one physical pixel wide at any
 * density. The private Arrow is drawn on a Canvas and serves both PageBar's back button and
 * Chevron. All colors come from Palette, so they follow the current theme.
 */
package app.beldevex.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 一个物理像素的线宽。 */
@Composable
fun hairline(): Dp = (1f / LocalDensity.current.density).dp

/** 竖向留白，单位 dp。 */
@Composable
fun Gap(h: Int) {
    // h is in dp, so Gap(12) leaves a 12dp vertical space.
    Spacer(Modifier.height(h.dp))
}

/**
 * 页顶栏：左返回（[onBack] 为空时不显示）、居中标题、右侧 [right] 操作区。
 * The title keeps 56dp clear on both sides, so a long one ellipsizes before it reaches the
 * back arrow or the actions.
 */
@Composable
fun PageBar(title: String, onBack: (() -> Unit)? = null, right: @Composable RowScope.() -> Unit = {}) {
    // The back button, title and actions are aligned separately in one Box, so the title stays
    // centred whether or not the back button or actions are present.
    Box(Modifier.fillMaxWidth().height(48.dp).background(Palette.bg)) {
        if (onBack != null) {
            // clickable comes before padding, so the 16dp padding on each side is part of the tap
            // area, which also fills the bar's height.
            Box(
                Modifier.align(Alignment.CenterStart).fillMaxHeight().clickable(onClick = onBack).padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center,
            ) { Arrow(Palette.text, back = true, Modifier.size(10.dp, 18.dp)) }
        }
        Text(
            title,
            modifier = Modifier.align(Alignment.Center).padding(horizontal = 56.dp),
            color = Palette.text,
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Holds the right lambda, which is empty by default, 12dp from the end.
        Row(
            Modifier.align(Alignment.CenterEnd).padding(end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = right,
        )
    }
}

/** 分组：整宽的卡面底色块，里面一行行放 [Cell]。 */
@Composable
fun Group(content: @Composable ColumnScope.() -> Unit) {
    // Rows bring their own padding, so the group adds only the surface color.
    Column(Modifier.fillMaxWidth().background(Palette.surface), content = content)
}

/** 两个分组之间的空隙。 */
@Composable
fun GroupGap() {
    // The 10dp space shows the page background between two surface-colored groups.
    Spacer(Modifier.height(10.dp))
}

/** 分组上方的小标题。 */
@Composable
fun GroupHeader(text: String) {
    // The faint small text is padded to line up with Cell's 16dp start padding.
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 6.dp, bottom = 8.dp),
        color = Palette.faint,
        fontSize = 13.sp,
    )
}

/**
 * 列表行：[icon] 左图标，标题与副标题，右侧 [value] 文字、[right] 控件和箭头。
 * [danger] 把标题与值画成警示红；[top]/[bottom] 在行的上/下边画一条整宽细线。
 * With a null [onClick] the row takes no taps.
 */
@Composable
fun Cell(
    title: String,
    subtitle: String = "",
    value: String = "",
    chevron: Boolean = false,
    danger: Boolean = false,
    top: Boolean = false,
    bottom: Boolean = false,
    icon: (@Composable () -> Unit)? = null,
    right: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    // The click modifier wraps the whole column, so the top and bottom lines also take taps and
    // show the ripple.
    Column(Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)) {
        if (top) Box(Modifier.fillMaxWidth().height(hairline()).background(Palette.stroke))
        Row(
            Modifier.fillMaxWidth().heightIn(min = 54.dp).padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (icon != null) {
                icon()
                Spacer(Modifier.width(14.dp))
            }
            // The title column has weight 1, so it takes the leftover width and pushes value,
            // right and chevron to the end.
            Column(Modifier.weight(1f)) {
                Text(title, color = if (danger) Palette.danger else Palette.text, fontSize = 17.sp, lineHeight = 22.sp)
                // The spacer is added only with a subtitle, so single-line rows have no trailing
                // gap.
                if (subtitle.isNotEmpty()) {
                    Spacer(Modifier.height(3.dp))
                    Text(subtitle, color = Palette.faint, fontSize = 13.sp, lineHeight = 18.sp)
                }
            }
            if (value.isNotEmpty()) {
                Spacer(Modifier.width(12.dp))
                // Capped at 180dp and one line, so a long value ellipsizes instead of squeezing
                // the title.
                Text(
                    value,
                    modifier = Modifier.widthIn(max = 180.dp),
                    color = if (danger) Palette.danger else Palette.faint,
                    fontSize = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Each trailing item brings its own leading spacer, so missing items leave no gaps.
            if (right != null) {
                Spacer(Modifier.width(12.dp))
                right()
            }
            if (chevron) {
                Spacer(Modifier.width(8.dp))
                Chevron()
            }
        }
        // Drawn after the row, so it sits at the very bottom edge of the row.
        if (bottom) Box(Modifier.fillMaxWidth().height(hairline()).background(Palette.stroke))
    }
}

/** 行首图标：强调色线性图标。 */
@Composable
fun CellIcon(icon: WxIcon) {
    // Row icons use the accent color at 24dp.
    WxIconView(icon, Palette.accent, size = 24.dp)
}

/** 行间分隔线，左侧缩进 [indent]。 */
@Composable
fun InsetDivider(indent: Dp = 16.dp) {
    // Padding comes before height and background, so the line starts after indent; an indent of
    // 0.dp gives a full-width line.
    Box(Modifier.fillMaxWidth().padding(start = indent).height(hairline()).background(Palette.stroke))
}

/** 行尾的右箭头。 */
@Composable
fun Chevron() {
    // A 7×13dp arrow in the faint color.
    Arrow(Palette.faint, back = false, Modifier.size(7.dp, 13.dp))
}

/** 一个 ">"（[back] 时为 "<"），撑满给定大小。 */
@Composable
private fun Arrow(tint: Color, back: Boolean, modifier: Modifier) {
    Canvas(modifier) {
        val w = size.width; val h = size.height
        // The stroke is 1.6dp, converted to pixels for the current density.
        val sw = 1.6.dp.toPx()
        // The ends are inset by the stroke width so the round caps are not clipped by the canvas
        // edge. For example, with w = 10, h = 18 and sw = 2, a forward arrow runs (2,2) → (8,9) →
        // (2,16), and back mirrors this to tail 8 and tip 2.
        val tip = if (back) sw else w - sw
        val tail = if (back) w - sw else sw
        val p = Path().apply { moveTo(tail, sw); lineTo(tip, h / 2); lineTo(tail, h - sw) }
        drawPath(p, tint, style = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

/** 说明性小字。 */
@Composable
fun SubText(text: String, color: Color = Palette.muted) {
    // The color defaults to muted but can be overridden by the caller.
    Text(text, color = color, fontSize = 14.sp, lineHeight = 20.sp)
}

/** 段落上方的小节名。 */
@Composable
fun SectionLabel(text: String) {
    Text(text, modifier = Modifier.padding(bottom = 6.dp), color = Palette.faint, fontSize = 13.sp)
}

/** 引文块：左侧一道竖线。 */
@Composable
fun QuoteBlock(text: String) {
    // The bar is a fixed 3dp-wide strip with a 10dp gap before the text.
    Row(Modifier.fillMaxWidth().background(Palette.surface, RoundedCornerShape(6.dp)).padding(12.dp)) {
        Box(Modifier.width(3.dp).heightIn(min = 20.dp).background(Palette.stroke, RoundedCornerShape(2.dp)))
        Spacer(Modifier.width(10.dp))
        Text(text, color = Palette.muted, fontSize = 15.sp, lineHeight = 22.sp)
    }
}

/** 列表底部的居中脚注。 */
@Composable
fun BottomNote(text: String) {
    // Centred and padded 24dp on each side, so long notes wrap inside the margins.
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 20.dp),
        color = Palette.faint,
        fontSize = 12.sp,
        lineHeight = 18.sp,
        textAlign = TextAlign.Center,
    )
}

/** 只占一行的大标题，放不下时省略。 */
@Composable
fun OneLineTitle(title: String) {
    // Uses the same medium weight as PageBar's title but at 22sp.
    Text(
        title,
        color = Palette.text,
        fontSize = 22.sp,
        fontWeight = FontWeight.Medium,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
