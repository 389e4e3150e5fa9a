/*
 * Shows a floating bar of message actions next to an anchor rectangle, with a small triangle
 * pointing at the anchor. MessageMenu moves the anchor into the area's coordinates and decides
 * whether the bar goes above or below it. It then keeps the bar inside the area and lays out one
 * equally weighted, clickable label per action. Tip draws the triangle in the bar's colour. It
 * sits before the row when the bar is below the anchor and after the row when it is above.
 */
package app.beldevex.log

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beldevex.ui.hairline
import kotlin.math.roundToInt

private val MenuBg = Color(0xF04A4A4A)
private val MenuDanger = Color(0xFFFF7A70)

@Composable
fun MessageMenu(
  actions: List<MsgAction>,
  anchor: Rect,
  origin: IntOffset,
  area: IntSize,
  mine: Boolean,
  onDismiss: () -> Unit,
) {
  // Returning early also keeps the width division below from ever dividing by zero.
  if (actions.isEmpty()) return
  val density = LocalDensity.current

  // Each item gets an equal share of the area width, kept between 44dp and 66dp.
  val itemWidth = minOf(66.dp, with(density) { (area.width - 16f).toDp() } / actions.size)
    .coerceAtLeast(44.dp)
  val tipDp = 14.dp
  val radius = 8.dp

  val aw = with(density) { itemWidth.toPx() } * actions.size
  // Height of the menu bar plus its tip.
  val ah = with(density) { (44.dp + 6.dp).toPx() }
  val gap = with(density) { 6.dp.toPx() }
  val tipHalf = with(density) { tipDp.toPx() } / 2f
  val radiusPx = with(density) { radius.toPx() }

  // Subtracting origin puts the anchor edges in the same space as area, which all the clamps below
  // rely on.
  val l = anchor.left - origin.x
  val r = anchor.right - origin.x
  val t = anchor.top - origin.y
  val b = anchor.bottom - origin.y

  // Prefer placing the menu above the anchor; fall back to below it when there is no room.
  val ay = t - ah - gap
  val above = ay >= 0f
  // If the area is shorter than the menu, the upper bound falls to 0 and the menu stays at the
  // top.
  val clampedY = (if (above) ay else b + gap).coerceIn(0f, (area.height - ah).coerceAtLeast(0f))
  // For mine, the bar's right edge lines up with the anchor's right edge; otherwise the left edges
  // line up. Then it keeps a radiusPx margin, so with area width 400, aw 200 and radiusPx 8, x
  // ends up in 8..192.
  val ax = if (mine) r - aw else l
  val clampedX = ax.coerceIn(radiusPx, (area.width - aw - radiusPx).coerceAtLeast(radiusPx))

  // Horizontal position of the tip inside the menu, pointing at the anchor's center.
  val ancX = (l + r) / 2f
  // All values are in pixels: with ancX 150, clampedX 100 and tipHalf 7, the tip starts at 43. It
  // is kept at least 10 px from either end of the bar, away from the rounded corners.
  val tipX = (ancX - clampedX - tipHalf)
    .coerceIn(10f, (aw - tipHalf * 2f - 10f).coerceAtLeast(10f))

  Column(
    modifier = Modifier
      .offset { IntOffset(clampedX.roundToInt(), clampedY.roundToInt()) }
      .width(itemWidth * actions.size),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    if (!above) {
      Tip(upArrow = true, shiftPx = tipX, tipWidth = tipDp, tipDepth = 6.dp)
    }
    Row(
      modifier = Modifier
        .width(itemWidth * actions.size)
        .height(44.dp)
        .background(MenuBg, RoundedCornerShape(radius)),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      actions.forEachIndexed { i, a ->
        if (i > 0) Box(Modifier.width(hairline()).height(20.dp).background(Color(0x2EFFFFFF)))
        Box(
          modifier = Modifier
            .weight(1f)
            .height(44.dp)
            .clickable { onDismiss(); a.onPick() },
          contentAlignment = Alignment.Center,
        ) {
          Text(a.label, color = if (a.danger) MenuDanger else Color.White, fontSize = 15.sp)
        }
      }
    }
    if (above) {
      Tip(upArrow = false, shiftPx = tipX, tipWidth = tipDp, tipDepth = 6.dp)
    }
  }
}

@Composable
private fun Tip(upArrow: Boolean, shiftPx: Float, tipWidth: Dp, tipDepth: Dp) {
  Canvas(
    modifier = Modifier
      .offset { IntOffset(shiftPx.roundToInt(), 0) }
      .width(tipWidth)
      .height(tipDepth),
  ) {
    // For upArrow the base runs along the bottom and the point is at the top centre; otherwise the
    // base is on top and the point is at the bottom.
    val p = Path()
    if (upArrow) {
      p.moveTo(0f, size.height); p.lineTo(size.width, size.height); p.lineTo(size.width / 2f, 0f)
    } else {
      p.moveTo(0f, 0f); p.lineTo(size.width, 0f); p.lineTo(size.width / 2f, size.height)
    }
    p.close()
    drawPath(p, MenuBg)
  }
}
