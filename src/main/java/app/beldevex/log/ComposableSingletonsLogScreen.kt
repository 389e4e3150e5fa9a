package app.beldevex.log

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.beldevex.ui.GroupGap

/**
 * These are lazy-list spacer items. One uses the shared GroupGap and the other a fixed 24.dp gap,
 * and neither holds state.
 */
internal object ComposableSingletonsLogScreen {
  @JvmField
  internal var lambda491178419: @Composable() (LazyItemScope.() -> Unit) =
      @Composable
      {
        GroupGap()
  
      }

  @JvmField
  internal var `lambda_-777121164`: @Composable() (LazyItemScope.() -> Unit) =
      @Composable
      {
        Spacer(Modifier.height(24.dp))
  
      }

}
