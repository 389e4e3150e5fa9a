/*
 * Holds fixed composable lambdas for the app picker screen: an 8dp spacer used as a lazy list
 * item, and a muted hint telling users to check permissions in system settings.
 */
package app.beldevex.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.beldevex.ui.Palette

object ComposableSingletonsAppPickerScreen {
  val lambda_1: @Composable() (LazyItemScope.() -> Unit) = { Box(modifier = Modifier.height(8.dp)) }

  /**
   * Row-scoped content, so it fits a slot such as a button or row.
   */
  val lambda_2: @Composable() (RowScope.() -> Unit) = {
    Text(text = "没看到想拦的应用？去系统设置检查权限", color = Palette.muted, fontSize = 13.sp)
  }
}
