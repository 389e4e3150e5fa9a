package app.beldevex.log

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import app.beldevex.ui.Palette

/**
 * These are the same kind of stateless shared composables. The two "关闭" fields render identically
 * but are separate vars, so editing one does not touch the other.
 */
internal object ComposableSingletonsChatInfoScreen {
  @JvmField
  internal var `lambda_-1970851359`: @Composable() (RowScope.() -> Unit) =
      @Composable
      {
        Text(
        	text = "关闭",
        	color = Palette.muted,
        	fontSize = 16.sp
        )
  
      }

  @JvmField
  internal var lambda1783686431: @Composable() (RowScope.() -> Unit) =
      @Composable
      {
        Text(
        	text = "全忘了",
        	color = Palette.accent,
        	fontSize = 16.sp
        )
  
      }

  @JvmField
  internal var `lambda_-2146563910`: @Composable() (() -> Unit) =
      @Composable
      {
        Text(
        	text = "它记得你这些",
        	color = Palette.text,
        	fontSize = 17.sp
        )
  
      }

  @JvmField
  internal var lambda1483438565: @Composable() (RowScope.() -> Unit) =
      @Composable
      {
        Text(
        	text = "清空",
        	color = Palette.accent,
        	fontSize = 16.sp
        )
  
      }

  @JvmField
  internal var lambda943009059: @Composable() (RowScope.() -> Unit) =
      @Composable
      {
        Text(
        	text = "算了",
        	color = Palette.muted,
        	fontSize = 16.sp
        )
  
      }

  @JvmField
  internal var `lambda_-1109972387`: @Composable() (() -> Unit) =
      @Composable
      {
        // This text promises that intercept and completion records survive the clear. If what the
        // clear removes ever changes, this wording must change with it.
        Text(
        	text = "你和它说过的话、它回过的话都会删掉，不能恢复。拦截记录和完成记录不受影响 —— 那是你真做过的事。",
        	color = Palette.muted,
        	fontSize = 14.sp,
        	lineHeight = 20.sp
        )
  
      }

  @JvmField
  internal var `lambda_-1301817077`: @Composable() (RowScope.() -> Unit) =
      @Composable
      {
        Text(
        	text = "关闭",
        	color = Palette.muted,
        	fontSize = 16.sp
        )
  
      }

}
