/*
 * Supplies fixed button labels for the watched app detail screen: muted "cancel" and "never mind"
 * labels and an accent-colored "remove", all at 16sp.
 */
package app.beldevex.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import app.beldevex.ui.Palette

object ComposableSingletonsWatchedAppDetailScreen {
  val lambda_1: @Composable() (RowScope.() -> Unit) = { Text(text = "取消", color = Palette.muted, fontSize = 16.sp) }

  /**
   * The accent color sets the removal choice apart from both dismiss labels.
   */
  val lambda_2: @Composable() (RowScope.() -> Unit) = {
    Text(text = "移除", color = Palette.accent, fontSize = 16.sp)
  }

  val lambda_3: @Composable() (RowScope.() -> Unit) = {
    Text(text = "算了", color = Palette.muted, fontSize = 16.sp)
  }
}
