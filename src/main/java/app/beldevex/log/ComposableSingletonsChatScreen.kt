package app.beldevex.log

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Both are lazy-list items that hold only fixed-height gaps, 20.dp and 16.dp. They carry no key
 * and no state.
 */
internal object ComposableSingletonsChatScreen {
  @JvmField
  internal var lambda1901057704: @Composable() (LazyItemScope.() -> Unit) =
      @Composable
      {
        Spacer(Modifier.height(20.dp))
  
      }

  @JvmField
  internal var `lambda_-1025402058`: @Composable() (LazyItemScope.() -> Unit) =
      @Composable
      {
        Spacer(Modifier.height(16.dp))
  
      }

}
