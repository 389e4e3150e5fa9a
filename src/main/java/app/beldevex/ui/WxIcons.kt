/*
 * Draws a fixed set of small vector glyphs with a Compose Canvas. wxIconOf maps a name to a WxIcon
 * entry, WxIconView sizes a square canvas and derives a scale, and the private drawIcon branches
 * on the entry and issues the draw calls. Every coordinate is written on a 24-unit design grid and
 * multiplied by the scale s, so the same numbers serve any size. Each glyph has an outline and a
 * filled variant. No state is kept between draws, and every path is rebuilt on each draw pass.
 */
package app.beldevex.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Scans the entries in declaration order for an exact, case-sensitive name match. Any name that
 * matches nothing falls back to GRID instead of throwing, and that includes the empty string and a
 * differently cased name. For example, "list" returns GRID, not LIST.
 */
fun wxIconOf(name: String): WxIcon = WxIcon.entries.firstOrNull { it.name == name } ?: WxIcon.GRID

@Composable
fun WxIconView(icon: WxIcon, tint: Color, filled: Boolean = false, size: Dp = 24.dp, modifier: Modifier = Modifier) {
    // The caller's modifier comes first and the size is applied after it. The drawing is never
    // translated, so on a non-square canvas the glyph sits at the top-left corner of the smaller
    // square.
    Canvas(modifier.size(size)) {
        // This is the pixel size of one design unit. For example, 24.dp at a density of 2 gives 48
        // px, and 48 / 24 = 2, so a coordinate of 12f * s lands at 24 px, the centre.
        val s = this.size.minDimension / 24f
        // This is the shared outline stroke, 1.55 units wide; at s = 2 that is 3.1 px. The round
        // cap and join keep the line ends and corners soft.
        val stroke = Stroke(width = 1.55f * s, cap = StrokeCap.Round, join = StrokeJoin.Round)
        // A null stroke is how drawIcon learns it is in filled mode. Some branches test that null
        // and others test the filled flag; from this call site the two always agree.
        drawIcon(icon, tint, s, if (filled) null else stroke, filled)
    }
}

/**
 * Branches on the icon and draws its shapes in the 24-unit grid scaled by s. Later calls paint
 * over earlier ones, so the order of draw calls inside a branch sets what sits on top.
 */
private fun DrawScope.drawIcon(icon: WxIcon, tint: Color, s: Float, stroke: Stroke?, filled: Boolean) {
    // This resolves to Fill when there is no stroke, otherwise to the shared outline stroke.
    // Branches that pass this style switch between a solid and an outlined shape with no extra
    // code.
    val fillStyle: DrawStyle = if (stroke == null) Fill else stroke
    when (icon) {
        WxIcon.LIST -> {
            val xDot = 5f * s
            val xLine = 8.8f * s
            val xLineEnd = 20.2f * s
            // There are three rows spaced 6.1 units apart, centred on y = 12.
            val yPositions = listOf(5.9f * s, 12f * s, 18.1f * s)
            // Filled mode only thickens the lines and enlarges the dots here; nothing switches to
            // a solid fill.
            val sw = (if (filled) 2.5f else 1.9f) * s
            yPositions.forEach { y ->
                drawCircle(tint, if (filled) 2f * s else 1.65f * s, Offset(xDot, y))
                drawLine(tint, Offset(xLine, y), Offset(xLineEnd, y), sw, StrokeCap.Round)
            }
        }
        WxIcon.GRID -> {
            val box = 7.8f * s
            val gap = 1.7f * s
            // This centres the 2x2 block on 12. The start is 12 - 7.8 - 0.85 = 3.35, the second
            // cell starts at 3.35 + 9.5 = 12.85, and the block ends at 20.65, which is 8.65 units
            // from the centre on both sides.
            val start = 12f * s - box - gap / 2
            val r = CornerRadius(2.1f * s)
            // Cells are placed at col and row offsets of box + gap, so all four have the same size
            // and corner radius.
            for (col in 0..1) for (row in 0..1) {
                drawRoundRect(tint, Offset(start + col * (box + gap), start + row * (box + gap)), Size(box, box), r, style = fillStyle)
            }
        }
        WxIcon.TREND -> {
            // These are the polyline vertices from the lower left to the upper right.
            val points = listOf(Offset(3.8f * s, 17.4f * s), Offset(8.9f * s, 11.3f * s), Offset(13.7f * s, 14.5f * s), Offset(20.2f * s, 6.3f * s))
            val path = Path()
            path.moveTo(points[0].x, points[0].y); points.drop(1).forEach { path.lineTo(it.x, it.y) }
            // This branch uses its own stroke width instead of the shared stroke, so it draws an
            // outline in both modes.
            drawPath(path, tint, style = Stroke(width = (if (filled) 2.8f else 2.1f) * s, cap = StrokeCap.Round, join = StrokeJoin.Round))
            val endR = if (filled) 2.2f * s else 1.85f * s
            // A dot is drawn at every vertex, not only at the two ends.
            points.forEach { drawCircle(tint, endR, it) }
        }
        WxIcon.COMPASS -> {
            val radius = 8.3f * s
            val sw = (if (filled) 2.5f else 1.6f) * s
            // The ring stays an outline in both modes; filled mode only widens it.
            drawCircle(tint, radius, Offset(12f * s, 12f * s), style = Stroke(width = sw))
            val spoke = Path().apply {
                // The tips (16,8) and (8,16) lie on the anti-diagonal, and the waist points
                // (13.3,13.3) and (10.7,10.7) lie on the main diagonal. This makes a slim diamond
                // that is point-symmetric about the centre (12,12).
                moveTo(16f * s, 8f * s); lineTo(13.3f * s, 13.3f * s); lineTo(8f * s, 16f * s); lineTo(10.7f * s, 10.7f * s); close()
            }
            drawPath(spoke, tint, style = if (filled) Fill else Stroke(width = 1.6f * s, join = StrokeJoin.Round))
        }
        WxIcon.ME -> {
            // The outer ring is always stroked, and the solid dot below it is drawn the same way
            // in both modes.
            drawCircle(tint, 8.4f * s, Offset(12f * s, 12f * s), style = Stroke(width = (if (filled) 2.5f else 1.55f) * s))
            drawCircle(tint, 2.55f * s, Offset(12f * s, 9.6f * s))
            // Compose angles run clockwise from 3 o'clock with y pointing down, so a sweep from
            // 202 to 338 degrees covers the upper part of the oval. The oval spans x 6.6 to 17.4,
            // so it is centred on x = 12 and the arc bulges upward.
            drawArc(tint, 202f, 136f, false, topLeft = Offset(6.6f * s, 13.4f * s), size = Size(10.8f * s, 9f * s), style = Stroke(width = (if (filled) 2.6f else 2.3f) * s, cap = StrokeCap.Round))
        }
        WxIcon.SEARCH -> {
            // The ring has radius 6.4 around (10.6,10.6) and stays stroked in both modes.
            drawCircle(tint, 6.4f * s, Offset(10.6f * s, 10.6f * s), style = Stroke(width = (if (filled) 2.2f else 1.75f) * s))
            // 0.72 is close to cos 45 degrees, so the handle starts just past the ring's
            // lower-right edge, at about (15.21,15.21), and runs to (20.6,20.6). Its width is 1.05
            // times the ring width.
            drawLine(tint, Offset(10.6f * s + 6.4f * s * 0.72f, 10.6f * s + 6.4f * s * 0.72f), Offset(20.6f * s, 20.6f * s), (if (filled) 2.2f else 1.75f) * s * 1.05f, StrokeCap.Round)
        }
        WxIcon.PLUS -> {
            val sw = (if (filled) 2.4f else 1.9f) * s
            // Both bars are 14.4 units long and cross at (12,12).
            drawLine(tint, Offset(12f * s, 4.8f * s), Offset(12f * s, 19.2f * s), sw, StrokeCap.Round)
            drawLine(tint, Offset(4.8f * s, 12f * s), Offset(19.2f * s, 12f * s), sw, StrokeCap.Round)
        }
        WxIcon.GEAR -> {
            // Filled mode gives a thick band rather than a solid disc, because the style is always
            // a Stroke.
            drawCircle(tint, 7.1f * s, Offset(12f * s, 12f * s), style = Stroke(width = (if (filled) 3.1f else 1.55f) * s, cap = StrokeCap.Round))
            // Eight teeth at 45-degree steps. withTransform restores the canvas after each tooth,
            // so the rotations do not add up.
            repeat(8) { i ->
                withTransform({ rotate(i * 45f, pivot = Offset(12f * s, 12f * s)) }) {
                    // The tooth spans x 10.55 to 13.45, which centres it on x = 12. It reaches
                    // down to y = 6.1, past the ring's top at 12 - 7.1 = 4.9, so it overlaps the
                    // ring.
                    drawRoundRect(tint, Offset(10.55f * s, 1.7f * s), Size(2.9f * s, 4.4f * s), CornerRadius(1.2f * s))
                }
            }
            // The inner ring always stays an outline, even in filled mode.
            drawCircle(tint, 3.1f * s, Offset(12f * s, 12f * s), style = Stroke(width = (if (filled) 1.9f else 1.55f) * s))
        }
        WxIcon.CHART -> {
            val r = CornerRadius(1.1f * s)
            // All three bars are 4.2 wide and 2.1 apart, and each ends at y = 21: 12.4 + 8.6, 6.6
            // + 14.4 and 9.6 + 11.4 all give 21, so they share one baseline.
            drawRoundRect(tint, Offset(3.6f * s, 12.4f * s), Size(4.2f * s, 8.6f * s), r, style = fillStyle)
            drawRoundRect(tint, Offset(9.9f * s, 6.6f * s), Size(4.2f * s, 14.4f * s), r, style = fillStyle)
            drawRoundRect(tint, Offset(16.2f * s, 9.6f * s), Size(4.2f * s, 11.4f * s), r, style = fillStyle)
        }
        WxIcon.SHIELD -> {
            val path = Path().apply {
                // The outline is mirror-symmetric about x = 12, from the top point at 2.9 down to
                // the bottom point at 21.5.
                moveTo(12f * s, 2.9f * s); lineTo(20f * s, 6.1f * s); lineTo(20f * s, 11.6f * s)
                cubicTo(20f * s, 16.9f * s, 16.3f * s, 20.3f * s, 12f * s, 21.5f * s)
                cubicTo(7.7f * s, 20.3f * s, 4f * s, 16.9f * s, 4f * s, 11.6f * s); lineTo(4f * s, 6.1f * s); close()
            }
            drawPath(path, tint, style = fillStyle)
        }
        WxIcon.BELL_OFF -> {
            val path = Path().apply {
                // The closed body runs from the flared base at y 17.4 up through two curves that
                // meet at (12,5.4).
                moveTo(5.4f * s, 17.4f * s); lineTo(6.9f * s, 15.6f * s); lineTo(6.9f * s, 10.6f * s)
                cubicTo(6.9f * s, 7.7f * s, 9.2f * s, 5.4f * s, 12f * s, 5.4f * s)
                cubicTo(14.8f * s, 5.4f * s, 17.1f * s, 7.7f * s, 17.1f * s, 10.6f * s); lineTo(17.1f * s, 15.6f * s); lineTo(18.6f * s, 17.4f * s); close()
            }
            drawPath(path, tint, style = fillStyle)
            drawLine(tint, Offset(10.4f * s, 19.6f * s), Offset(13.6f * s, 19.6f * s), if (filled) 2.4f * s else 1.7f * s, StrokeCap.Round)
            // The diagonal is drawn last so it lies over the body and the short bar at y 19.6, and
            // it is thicker in filled mode.
            drawLine(tint, Offset(4.2f * s, 4.2f * s), Offset(19.8f * s, 19.8f * s), if (filled) 2.6f * s else 2f * s, StrokeCap.Round)
        }
        WxIcon.INFO -> {
            drawCircle(tint, 9f * s, Offset(12f * s, 12f * s), style = fillStyle)
            // In filled mode the glyph is white so it shows on the solid disc.
            val mark = if (filled) Color.White else tint
            // This is a vertical bar from y 11 to 16.6, with the dot above it at y 7.9.
            drawLine(mark, Offset(12f * s, 11f * s), Offset(12f * s, 16.6f * s), if (filled) 2.2f * s else 1.75f * s, StrokeCap.Round)
            drawCircle(mark, 1.2f * s, Offset(12f * s, 7.9f * s))
        }
        WxIcon.BOOK -> {
            val path = Path().apply {
                moveTo(12f * s, 6.4f * s)
                // Two page halves meet at the spine x = 12; the outer edges run straight at x 3.6
                // and 20.4 between curved top and bottom edges.
                cubicTo(9.6f * s, 5f * s, 6.4f * s, 4.6f * s, 3.6f * s, 5.2f * s); lineTo(3.6f * s, 18.4f * s)
                cubicTo(6.4f * s, 17.8f * s, 9.6f * s, 18.2f * s, 12f * s, 19.6f * s)
                cubicTo(14.4f * s, 18.2f * s, 17.6f * s, 17.8f * s, 20.4f * s, 18.4f * s); lineTo(20.4f * s, 5.2f * s)
                cubicTo(17.6f * s, 4.6f * s, 14.4f * s, 5f * s, 12f * s, 6.4f * s); close()
            }
            drawPath(path, tint, style = fillStyle)
            // The spine line has a fixed width of 1.4 units, whatever the mode.
            drawLine(tint, Offset(12f * s, 6.6f * s), Offset(12f * s, 19.2f * s), 1.4f * s, StrokeCap.Round)
        }
        WxIcon.HEART -> {
            val path = Path().apply {
                moveTo(12f * s, 20.4f * s)
                // The four curves are mirror images about x = 12. They run from the bottom tip at
                // 20.4, round each lobe, to the dip at (12,7.7).
                cubicTo(3.6f * s, 14.6f * s, 2.4f * s, 9.2f * s, 5.7f * s, 6.4f * s)
                cubicTo(8.2f * s, 4.3f * s, 11.1f * s, 5.3f * s, 12f * s, 7.7f * s)
                cubicTo(12.9f * s, 5.3f * s, 15.8f * s, 4.3f * s, 18.3f * s, 6.4f * s)
                cubicTo(21.6f * s, 9.2f * s, 20.4f * s, 14.6f * s, 12f * s, 20.4f * s); close()
            }
            drawPath(path, tint, style = fillStyle)
        }
        WxIcon.MIC -> {
            // The corner radius 2.7 is half the 5.4 width, so both ends of the body are fully
            // round.
            drawRoundRect(tint, Offset(9.3f * s, 3.2f * s), Size(5.4f * s, 10.6f * s), CornerRadius(2.7f * s), style = fillStyle)
            // A sweep of 0 to 180 degrees covers the lower half of the oval. The oval's bottom is
            // at 8.4 + 9.6 = 18, which is where the stem below starts.
            drawArc(tint, 0f, 180f, false, topLeft = Offset(6.4f * s, 8.4f * s), size = Size(11.2f * s, 9.6f * s), style = Stroke(width = (if (filled) 2.4f else 1.7f) * s, cap = StrokeCap.Round))
            drawLine(tint, Offset(12f * s, 18f * s), Offset(12f * s, 20.6f * s), (if (filled) 2.4f else 1.7f) * s, StrokeCap.Round)
        }
        WxIcon.KEYBOARD -> {
            // The key marks sit inside this body at x 6.6, 9.6, 12.6 and 15.6.
            drawRoundRect(tint, Offset(2.8f * s, 5.6f * s), Size(18.4f * s, 12.8f * s), CornerRadius(2.4f * s), style = fillStyle)
            if (filled) {
                // The marks are white so they show on the solid body.
                for (k in listOf(6.6f, 9.6f, 12.6f, 15.6f)) drawCircle(Color.White, 0.9f * s, Offset(k * s, 9.6f * s))
                drawRoundRect(Color.White, Offset(6.2f * s, 13.2f * s), Size(11.6f * s, 2.2f * s), CornerRadius(1.1f * s))
            } else {
                // Each outline key is a dash 0.9 units long, drawn in the tint colour.
                for (k in listOf(6.6f, 9.6f, 12.6f, 15.6f)) drawLine(tint, Offset(k * s, 9.4f * s), Offset((k + 0.9f) * s, 9.4f * s), 1.7f * s, StrokeCap.Round)
                drawLine(tint, Offset(7.4f * s, 13.8f * s), Offset(16.6f * s, 13.8f * s), 1.7f * s, StrokeCap.Round)
            }
        }
        WxIcon.PAGES -> {
            val sw2 = if (filled) 2.2f else 1.6f
            // The two halves are mirror images about x = 12, with a 1.8-unit gap between 11.1 and
            // 12.9.
            val left = Path().apply { moveTo(11.1f * s, 6.4f * s); cubicTo(8.9f * s, 5.1f * s, 6.1f * s, 4.8f * s, 3.4f * s, 5.4f * s); lineTo(3.4f * s, 18.4f * s); cubicTo(6.1f * s, 17.8f * s, 8.9f * s, 18.1f * s, 11.1f * s, 19.4f * s); close() }
            val right = Path().apply { moveTo(12.9f * s, 6.4f * s); cubicTo(15.1f * s, 5.1f * s, 17.9f * s, 4.8f * s, 20.6f * s, 5.4f * s); lineTo(20.6f * s, 18.4f * s); cubicTo(17.9f * s, 17.8f * s, 15.1f * s, 18.1f * s, 12.9f * s, 19.4f * s); close() }
            drawPath(left, tint, style = fillStyle); drawPath(right, tint, style = fillStyle)
            // The text lines are drawn only in outline mode. Each one tilts by 0.5 units toward
            // the spine, and the left and right lines are mirrored.
            if (stroke != null) {
                listOf(10f, 13f).forEach { y ->
                    drawLine(tint, Offset(5.6f * s, y * s), Offset(9.2f * s, (y + 0.5f) * s), sw2 * s, StrokeCap.Round)
                    drawLine(tint, Offset(14.8f * s, (y + 0.5f) * s), Offset(18.4f * s, y * s), sw2 * s, StrokeCap.Round)
                }
            }
        }
        WxIcon.ABC -> {
            val sw = (if (filled) 2.5f else 1.9f) * s
            // Two legs meet at the apex (12,5), and a crossbar at y 13.8 links them.
            drawLine(tint, Offset(6.6f * s, 18.6f * s), Offset(12f * s, 5f * s), sw, StrokeCap.Round)
            drawLine(tint, Offset(12f * s, 5f * s), Offset(17.4f * s, 18.6f * s), sw, StrokeCap.Round)
            drawLine(tint, Offset(9f * s, 13.8f * s), Offset(15f * s, 13.8f * s), sw, StrokeCap.Round)
        }
        WxIcon.SQUEEZE -> {
            val sw = (if (filled) 2.5f else 1.9f) * s
            // The top arrow points down to y 9.4 to 9.5, and the bottom arrow points up to y 14.6
            // to 14.5. Their heads face each other across the gap.
            drawLine(tint, Offset(12f * s, 3.2f * s), Offset(12f * s, 9.4f * s), sw, StrokeCap.Round)
            drawLine(tint, Offset(8.9f * s, 6.2f * s), Offset(12f * s, 9.5f * s), sw, StrokeCap.Round)
            drawLine(tint, Offset(15.1f * s, 6.2f * s), Offset(12f * s, 9.5f * s), sw, StrokeCap.Round)
            drawLine(tint, Offset(12f * s, 20.8f * s), Offset(12f * s, 14.6f * s), sw, StrokeCap.Round)
            drawLine(tint, Offset(8.9f * s, 17.8f * s), Offset(12f * s, 14.5f * s), sw, StrokeCap.Round)
            drawLine(tint, Offset(15.1f * s, 17.8f * s), Offset(12f * s, 14.5f * s), sw, StrokeCap.Round)
        }
        WxIcon.DROP -> {
            val path = Path().apply {
                // The shape is mirror-symmetric about x = 12, with a pointed top at 3.2 and a
                // round bottom at 20.6.
                moveTo(12f * s, 3.2f * s)
                cubicTo(15.4f * s, 7.6f * s, 18.2f * s, 11.4f * s, 18.2f * s, 14.4f * s)
                cubicTo(18.2f * s, 17.9f * s, 15.4f * s, 20.6f * s, 12f * s, 20.6f * s)
                cubicTo(8.6f * s, 20.6f * s, 5.8f * s, 17.9f * s, 5.8f * s, 14.4f * s)
                cubicTo(5.8f * s, 11.4f * s, 8.6f * s, 7.6f * s, 12f * s, 3.2f * s); close()
            }
            drawPath(path, tint, style = fillStyle)
        }
        WxIcon.WAVE -> {
            val path = Path().apply {
                // Three cubic humps alternate up and down. The path is left open.
                moveTo(3.2f * s, 13.6f * s)
                cubicTo(4.8f * s, 7.4f * s, 7.0f * s, 7.4f * s, 8.6f * s, 13.6f * s)
                cubicTo(10.2f * s, 19.8f * s, 12.4f * s, 19.8f * s, 14.0f * s, 13.6f * s)
                cubicTo(15.6f * s, 7.4f * s, 17.8f * s, 7.4f * s, 19.4f * s, 13.6f * s)
            }
            // In outline mode the shape is stroked at the shared width with round ends. In filled
            // mode the open path is filled as if closed, so each hump becomes a solid lobe.
            drawPath(path, tint, style = if (stroke != null) Stroke(width = stroke.width, cap = StrokeCap.Round, join = StrokeJoin.Round) else Fill)
        }
        WxIcon.WALK -> {
            val sw = (if (filled) 2.4f else 1.75f) * s
            // The head is solid in filled mode; in outline mode it is a ring at the limb width.
            drawCircle(tint, 2.1f * s, Offset(13.6f * s, 4.4f * s), style = if (filled) Fill else Stroke(width = sw))
            // The segments share end points, such as the hip at (10.6,13), so their round caps
            // merge into joints.
            drawLine(tint, Offset(13f * s, 6.6f * s), Offset(10.6f * s, 13f * s), sw, StrokeCap.Round)
            drawLine(tint, Offset(10.6f * s, 13f * s), Offset(14.4f * s, 15.8f * s), sw, StrokeCap.Round)
            drawLine(tint, Offset(14.4f * s, 15.8f * s), Offset(15f * s, 20.6f * s), sw, StrokeCap.Round)
            drawLine(tint, Offset(10.6f * s, 13f * s), Offset(7.6f * s, 16.4f * s), sw, StrokeCap.Round)
            drawLine(tint, Offset(7.6f * s, 16.4f * s), Offset(5.6f * s, 20.4f * s), sw, StrokeCap.Round)
            drawLine(tint, Offset(12.4f * s, 8.6f * s), Offset(16.2f * s, 10.8f * s), sw, StrokeCap.Round)
            drawLine(tint, Offset(12.4f * s, 8.6f * s), Offset(8.6f * s, 10f * s), sw, StrokeCap.Round)
        }
        WxIcon.WALL -> {
            val sw = (if (filled) 2f else 1.5f) * s
            // Filled mode gives a solid block with no course lines.
            drawRoundRect(tint, Offset(3f * s, 4f * s), Size(18f * s, 16f * s), CornerRadius(1.8f * s), style = if (stroke != null) Stroke(width = sw) else Fill)
            if (stroke != null) {
                // The course lines sit at y 9.3 and 14.7. The joints alternate between x 8.6/15.4
                // and x 12 from row to row, so no joint lines up with the one in the next row.
                // These lines have no cap style set.
                listOf(9.3f, 14.7f).forEach { y -> drawLine(tint, Offset(3f * s, y * s), Offset(21f * s, y * s), sw) }
                drawLine(tint, Offset(8.6f * s, 4f * s), Offset(8.6f * s, 9.3f * s), sw); drawLine(tint, Offset(15.4f * s, 4f * s), Offset(15.4f * s, 9.3f * s), sw)
                drawLine(tint, Offset(12f * s, 9.3f * s), Offset(12f * s, 14.7f * s), sw); drawLine(tint, Offset(8.6f * s, 14.7f * s), Offset(8.6f * s, 20f * s), sw); drawLine(tint, Offset(15.4f * s, 14.7f * s), Offset(15.4f * s, 20f * s), sw)
            }
        }
        WxIcon.STRETCH -> {
            val sw = (if (filled) 2.4f else 1.8f) * s
            // The head is solid in filled mode and a ring otherwise.
            drawCircle(tint, 2.3f * s, Offset(12f * s, 4.5f * s), style = if (filled) Fill else Stroke(width = sw))
            drawLine(tint, Offset(12f * s, 7.3f * s), Offset(12f * s, 14.6f * s), sw, StrokeCap.Round)
            // Both arms start at the shoulder point (12,9.4) and rise to y 4.4, mirrored about x =
            // 12.
            drawLine(tint, Offset(12f * s, 9.4f * s), Offset(5.6f * s, 4.4f * s), sw, StrokeCap.Round)
            drawLine(tint, Offset(12f * s, 9.4f * s), Offset(18.4f * s, 4.4f * s), sw, StrokeCap.Round)
            drawLine(tint, Offset(12f * s, 14.6f * s), Offset(8.4f * s, 20.6f * s), sw, StrokeCap.Round)
            drawLine(tint, Offset(12f * s, 14.6f * s), Offset(15.6f * s, 20.6f * s), sw, StrokeCap.Round)
        }
        WxIcon.EYE -> {
            val sw = (if (filled) 2.4f else 1.8f) * s
            // Both curves share the end points (2.6,12.6) and (21.4,12.6). Their control points
            // sit 7 units above and below that line, so the outline is symmetric.
            val upper = Path().apply { moveTo(2.6f * s, 12.6f * s); cubicTo(6f * s, 5.6f * s, 18f * s, 5.6f * s, 21.4f * s, 12.6f * s) }
            val lower = Path().apply { moveTo(2.6f * s, 12.6f * s); cubicTo(6f * s, 19.6f * s, 18f * s, 19.6f * s, 21.4f * s, 12.6f * s) }
            // The outline is stroked in both modes; filled mode only widens it.
            drawPath(upper, tint, style = Stroke(width = sw, cap = StrokeCap.Round))
            drawPath(lower, tint, style = Stroke(width = sw, cap = StrokeCap.Round))
            drawCircle(tint, 3f * s, Offset(12f * s, 12.6f * s))
        }
        WxIcon.FACE -> {
            val sw = (if (filled) 2.4f else 1.7f) * s
            // Filled mode draws a solid disc. The features inside it then switch to white, because
            // tint on tint would not show.
            drawCircle(tint, 8.8f * s, Offset(12f * s, 12f * s), style = if (filled) Fill else Stroke(width = sw))
            if (filled) {
                drawCircle(Color.White, 1.15f * s, Offset(9.1f * s, 9.9f * s)); drawCircle(Color.White, 1.15f * s, Offset(14.9f * s, 9.9f * s))
                // A sweep from 28 to 152 degrees is the lower part of the oval, symmetric about 90
                // degrees, which is straight down.
                drawArc(Color.White, 28f, 124f, false, topLeft = Offset(8f * s, 10.6f * s), size = Size(8f * s, 7.2f * s), style = Stroke(width = 1.7f * s, cap = StrokeCap.Round))
            } else {
                drawCircle(tint, 1.2f * s, Offset(9.1f * s, 9.9f * s)); drawCircle(tint, 1.2f * s, Offset(14.9f * s, 9.9f * s))
                drawArc(tint, 28f, 124f, false, topLeft = Offset(8f * s, 10.6f * s), size = Size(8f * s, 7.2f * s), style = Stroke(width = sw, cap = StrokeCap.Round))
            }
        }
        WxIcon.CHAT -> {
            val sw = (if (filled) 2.4f else 1.7f) * s
            // The body's bottom edge is at 4.2 + 13 = 17.2. Both tails start just above it, at
            // 16.4 or 16.9, so they overlap the body with no seam.
            drawRoundRect(tint, Offset(2.9f * s, 4.2f * s), Size(18.2f * s, 13f * s), CornerRadius(3.4f * s), style = if (filled) Fill else Stroke(width = sw))
            if (filled) {
                val tail = Path().apply { moveTo(7.4f * s, 16.4f * s); lineTo(7.4f * s, 21f * s); lineTo(11.8f * s, 16.4f * s); close() }
                drawPath(tail, tint, style = Fill)
            } else {
                // The outline tail is left open, so only its two slanted sides are stroked.
                val tail = Path().apply { moveTo(7.6f * s, 16.9f * s); lineTo(7.6f * s, 20.8f * s); lineTo(11.4f * s, 16.9f * s) }
                drawPath(tail, tint, style = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
        }
        WxIcon.SPARK -> {
            // Four quadratic curves bend in toward the centre (10.2,10.2) and reach 7.6 units out.
            // This glyph is always filled, whatever the mode.
            val star = Path().apply { moveTo(10.2f * s, 2.6f * s); quadraticBezierTo(11.4f * s, 9f * s, 17.8f * s, 10.2f * s); quadraticBezierTo(11.4f * s, 11.4f * s, 10.2f * s, 17.8f * s); quadraticBezierTo(9f * s, 11.4f * s, 2.6f * s, 10.2f * s); quadraticBezierTo(9f * s, 9f * s, 10.2f * s, 2.6f * s); close() }
            drawPath(star, tint, style = Fill)
            // This is a smaller copy of the same shape, centred at (17.6,17.2) with a reach of 3.6
            // units.
            val small = Path().apply { moveTo(17.6f * s, 13.6f * s); quadraticBezierTo(18.2f * s, 16.6f * s, 21.2f * s, 17.2f * s); quadraticBezierTo(18.2f * s, 17.8f * s, 17.6f * s, 20.8f * s); quadraticBezierTo(17f * s, 17.8f * s, 14f * s, 17.2f * s); quadraticBezierTo(17f * s, 16.6f * s, 17.6f * s, 13.6f * s); close() }
            drawPath(small, tint, style = Fill)
        }
        WxIcon.PEN -> {
            val mainStrokeWidth = (if (filled) 2.2f else 1.6f) * s
            // The pen is laid out upright on x = 12 and then turned 45 degrees clockwise about the
            // centre. A change to its coordinates should keep that upright frame.
            withTransform({ rotate(degrees = 45f, pivot = Offset(12f * s, 12f * s)) }) {
                drawRoundRect(tint, Offset(9.9f * s, 2.6f * s), Size(4.2f * s, 11.8f * s), CornerRadius(1.1f * s), style = if (filled) Fill else Stroke(width = mainStrokeWidth))
                val tip = Path().apply { moveTo(9.9f * s, 14.6f * s); lineTo(14.1f * s, 14.6f * s); lineTo(12f * s, 20.8f * s); close() }
                drawPath(tip, tint, style = if (filled) Fill else Stroke(width = mainStrokeWidth, join = StrokeJoin.Round))
                // The band between the body and the tip is drawn only in outline mode.
                if (stroke != null) drawLine(tint, Offset(9.9f * s, 13.2f * s), Offset(14.1f * s, 13.2f * s), mainStrokeWidth)
            }
        }
        WxIcon.NOTE -> {
            val sw = (if (filled) 2.2f else 1.6f) * s
            // A closed page whose top-right corner is cut off from (14.2,3.2) to (19,8).
            val page = Path().apply { moveTo(5f * s, 3.2f * s); lineTo(14.2f * s, 3.2f * s); lineTo(19f * s, 8f * s); lineTo(19f * s, 20.8f * s); lineTo(5f * s, 20.8f * s); close() }
            drawPath(page, tint, style = fillStyle)
            // The fold edge and the three text lines at y 12.2, 15.2 and 18.2 are drawn only in
            // outline mode.
            if (stroke != null) {
                drawLine(tint, Offset(14.2f * s, 3.2f * s), Offset(14.2f * s, 8f * s), sw)
                drawLine(tint, Offset(14.2f * s, 8f * s), Offset(19f * s, 8f * s), sw)
                listOf(12.2f, 15.2f, 18.2f).forEach { y -> drawLine(tint, Offset(8.2f * s, y * s), Offset(15.8f * s, y * s), sw, StrokeCap.Round) }
            }
        }
        WxIcon.FOCUS -> {
            val sw = (if (filled) 2.4f else 1.7f) * s
            // Both rings stay stroked in both modes; filled mode only widens them.
            drawCircle(tint, 8.8f * s, Offset(12f * s, 12f * s), style = Stroke(width = sw))
            drawCircle(tint, 5.2f * s, Offset(12f * s, 12f * s), style = Stroke(width = sw))
            drawCircle(tint, 2f * s, Offset(12f * s, 12f * s))
        }
        WxIcon.MORE -> {
            val r = (if (filled) 2.1f else 1.8f) * s
            // Three dots on y = 12, spaced 6.6 units apart and centred on x = 12.
            listOf(5.4f, 12f, 18.6f).forEach { x -> drawCircle(tint, r, Offset(x * s, 12f * s)) }
        }
        WxIcon.CHECK -> {
            val sw = (if (filled) 2.6f else 2f) * s
            // The two strokes share the corner point (9.8,17.4).
            drawLine(tint, Offset(5f * s, 12.6f * s), Offset(9.8f * s, 17.4f * s), sw, StrokeCap.Round)
            drawLine(tint, Offset(9.8f * s, 17.4f * s), Offset(19f * s, 6.8f * s), sw, StrokeCap.Round)
        }
        WxIcon.FLAME -> {
            // 外焰轮廓
            val path = Path().apply {
                moveTo(12f * s, 2.6f * s)
                // The outline is mirror-symmetric about x = 12, running from the tip at 2.6 to the
                // base at 21.4.
                cubicTo(16.2f * s, 7.4f * s, 18.4f * s, 10.6f * s, 18.4f * s, 14.2f * s)
                cubicTo(18.4f * s, 18.6f * s, 15.6f * s, 21.4f * s, 12f * s, 21.4f * s)
                cubicTo(8.4f * s, 21.4f * s, 5.6f * s, 18.6f * s, 5.6f * s, 14.2f * s)
                cubicTo(5.6f * s, 10.6f * s, 7.8f * s, 7.4f * s, 12f * s, 2.6f * s)
                close()
            }
            drawPath(path, tint, style = fillStyle)
            if (stroke != null) {
                // 内焰，仅在描边样式下绘制
                val inner = Path().apply {
                    // The path starts and ends at (12,11.2), so it reads as closed without a close
                    // call.
                    moveTo(12f * s, 11.2f * s)
                    cubicTo(13.8f * s, 13.2f * s, 14.8f * s, 14.8f * s, 14.8f * s, 16.4f * s)
                    cubicTo(14.8f * s, 18.2f * s, 13.5f * s, 19.3f * s, 12f * s, 19.3f * s)
                    cubicTo(10.5f * s, 19.3f * s, 9.2f * s, 18.2f * s, 9.2f * s, 16.4f * s)
                    cubicTo(9.2f * s, 14.8f * s, 10.2f * s, 13.2f * s, 12f * s, 11.2f * s)
                }
                // Its width is 0.8 times the shared stroke. With the 1.55-unit stroke that gives
                // 1.24 units.
                drawPath(inner, tint, style = Stroke(width = stroke.width * 0.8f, cap = StrokeCap.Round))
            }
        }
        WxIcon.MOON -> {
            val path = Path().apply {
                moveTo(15.8f * s, 3.4f * s)
                // The outer curve bulges out to x 7.4 and the inner curve back to x 10. Both meet
                // at (15.8,3.4) and (15.8,20.6), so the crescent is 2.6 units thick at its middle.
                cubicTo(9.6f * s, 4.8f * s, 7.4f * s, 8.8f * s, 7.4f * s, 12f * s)
                cubicTo(7.4f * s, 15.2f * s, 9.6f * s, 19.2f * s, 15.8f * s, 20.6f * s)
                cubicTo(11.4f * s, 17.8f * s, 10f * s, 14.8f * s, 10f * s, 12f * s)
                cubicTo(10f * s, 9.2f * s, 11.4f * s, 6.2f * s, 15.8f * s, 3.4f * s)
                close()
            }
            drawPath(path, tint, style = fillStyle)
        }
        WxIcon.BOWL -> {
            val sw = (if (filled) 2.2f else 1.6f) * s
            val bowl = Path().apply {
                // The rim is a straight edge at y 10.6 and the bottom curves down to 19.6.
                moveTo(4.2f * s, 10.6f * s); lineTo(19.8f * s, 10.6f * s)
                cubicTo(19.8f * s, 15.6f * s, 16.4f * s, 19.6f * s, 12f * s, 19.6f * s)
                cubicTo(7.6f * s, 19.6f * s, 4.2f * s, 15.6f * s, 4.2f * s, 10.6f * s)
                close()
            }
            drawPath(bowl, tint, style = fillStyle)
            if (stroke != null) {
                // The two tilted strokes above the rim are drawn only in outline mode.
                drawLine(tint, Offset(9.2f * s, 7.6f * s), Offset(10.4f * s, 3.8f * s), sw, StrokeCap.Round)
                drawLine(tint, Offset(14.8f * s, 7.6f * s), Offset(13.6f * s, 3.8f * s), sw, StrokeCap.Round)
            }
        }
        WxIcon.SOUND -> {
            val speaker = Path().apply {
                // A closed shape: a box at x 4 to 7.2 joined to a flare that widens to x 11.4.
                moveTo(4f * s, 9.4f * s); lineTo(7.2f * s, 9.4f * s); lineTo(11.4f * s, 5.6f * s)
                lineTo(11.4f * s, 18.4f * s); lineTo(7.2f * s, 14.6f * s); lineTo(4f * s, 14.6f * s); close()
            }
            drawPath(speaker, tint, style = fillStyle)
            if (stroke != null) {
                // The two arcs have radii 3.4 and 6.2 around (11.6,12), and each bounding box is
                // that centre minus the radius. They are drawn only in outline mode, with the
                // shared stroke.
                listOf(3.4f, 6.2f).forEach { rr ->
                    drawArc(tint, -50f, 100f, false, topLeft = Offset((11.6f - rr) * s, (12f - rr) * s), size = Size(rr * 2 * s, rr * 2 * s), style = stroke)
                }
            }
        }
        // A single disc of radius 8.6 in filled mode, or a ring of that radius in outline mode.
        WxIcon.CIRCLE -> drawCircle(tint, 8.6f * s, Offset(12f * s, 12f * s), style = fillStyle)
    }
}
