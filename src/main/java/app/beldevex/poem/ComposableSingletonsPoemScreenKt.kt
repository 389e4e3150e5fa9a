package app.beldevex.poem

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.beldevex.ui.Palette

// Shared composable content used by the poem screen.
object ComposableSingletonsPoemScreenKt {

  // Label of the "previous poem" button.
  internal val lambda745686444: @Composable RowScope.() -> Unit = {
    Text(
        text = "上一篇",
        color = Palette.muted,
        fontSize = 14.sp,
    )
  }

  // Label of the "next poem" button.
  internal val lambda1928938499: @Composable RowScope.() -> Unit = {
    Text(
        text = "下一篇",
        color = Palette.muted,
        fontSize = 14.sp,
    )
  }

  // Bottom spacing item of the poem list.
  internal val lambda1257117516: @Composable LazyItemScope.() -> Unit = {
    Spacer(
        modifier = Modifier.height(20.dp),
    )
  }
}
