package app.beldevex.log

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import app.beldevex.ui.Cell
import app.beldevex.ui.Palette

/**
 * The ColumnScope receiver fits the empty-state cell, while the RowScope receivers fit the two
 * action labels.
 */
internal object ComposableSingletonsSkillScreen {
  @JvmField
  internal var `lambda_-646299792`: @Composable() (ColumnScope.() -> Unit) =
      @Composable
      {
        // onClick is null, so this empty-state row has no action of its own and only shows the
        // hint.
        Cell(
        	title = "还没攒下任何做法",
        	subtitle = "在会话里说「我教你 XX」，你操作一遍，回来点「结束」",
        	onClick = null
        )
  
      }

  @JvmField
  internal var `lambda_-1503282652`: @Composable() (RowScope.() -> Unit) =
      @Composable
      {
        Text(
        	text = "删除",
        	color = Palette.accent,
        	fontSize = 16.sp
        )
  
      }

  @JvmField
  internal var lambda1509512358: @Composable() (RowScope.() -> Unit) =
      @Composable
      {
        Text(
        	text = "关掉",
        	color = Palette.muted,
        	fontSize = 16.sp
        )
  
      }

}
