/*
 * Keeps one composable lambda for the quiet apps screen: a padded, muted note saying these apps
 * never trigger usage reminders, while blocking still follows the watched apps list.
 */
package app.beldevex.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.beldevex.ui.Palette

object ComposableSingletonsQuietAppsScreen {
  /**
   * Emitted as a lazy list item.
   */
  val lambda_1: @Composable() (LazyItemScope.() -> Unit) = {
    Text(
      text = "这些应用连着用多久都不发提醒。拦截不受影响，仍按「监督的应用」执行。",
      modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
      color = Palette.muted,
      fontSize = 13.sp,
      lineHeight = 19.sp,
    )
  }
}
