package app.beldevex.log

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import app.beldevex.ui.Palette

internal object ComposableSingletonsAssistantScreen {
  @JvmField
  internal var lambda1697097815: @Composable() (RowScope.() -> Unit) =
      @Composable
      {
        // Two "清空" labels exist here. This one uses Palette.warn and the other uses
        // Palette.accent, so restyling one leaves the other unchanged.
        Text(
        	text = "清空",
        	color = Palette.warn,
        	fontSize = 16.sp
        )
  
      }

  @JvmField
  internal var lambda2082960217: @Composable() (RowScope.() -> Unit) =
      @Composable
      {
        Text(
        	text = "关闭",
        	color = Palette.muted,
        	fontSize = 16.sp
        )
  
      }

  @JvmField
  internal var `lambda_-1773986978`: @Composable() (() -> Unit) =
      @Composable
      {
        Text(
        	text = "它做不了的事",
        	color = Palette.text,
        	fontSize = 17.sp
        )
  
      }

  @JvmField
  internal var `lambda_-996703434`: @Composable() (RowScope.() -> Unit) =
      @Composable
      {
        Text(
        	text = "清空",
        	color = Palette.accent,
        	fontSize = 16.sp
        )
  
      }

  @JvmField
  internal var `lambda_-610841032`: @Composable() (RowScope.() -> Unit) =
      @Composable
      {
        Text(
        	text = "取消",
        	color = Palette.muted,
        	fontSize = 16.sp
        )
  
      }

  @JvmField
  internal var `lambda_-172820931`: @Composable() (() -> Unit) =
      @Composable
      {
        // Dialog titles use 17.sp, one step above the 16.sp action labels.
        Text(
        	text = "清空「AI助理」的会话记录？",
        	color = Palette.text,
        	fontSize = 17.sp
        )
  
      }

  @JvmField
  internal var lambda20110270: @Composable() (() -> Unit) =
      @Composable
      {
        // A 20.sp line height on 14.sp text gives about 1.43× spacing for this multi-line body.
        Text(
        	text = "本会话内的全部消息与工具调用记录将被删除，且无法恢复。拦截记录与完成记录不受影响。",
        	color = Palette.muted,
        	fontSize = 14.sp,
        	lineHeight = 20.sp
        )
  
      }

  @JvmField
  internal var lambda1128748509: @Composable() (RowScope.() -> Unit) =
      @Composable
      {
        Text(
        	text = "保存",
        	color = Palette.accent,
        	fontSize = 16.sp
        )
  
      }

  @JvmField
  internal var lambda1555303007: @Composable() (RowScope.() -> Unit) =
      @Composable
      {
        Text(
        	text = "恢复默认",
        	color = Palette.muted,
        	fontSize = 16.sp
        )
  
      }

}
