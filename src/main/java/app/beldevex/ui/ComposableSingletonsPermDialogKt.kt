package app.beldevex.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * 权限对话框中"以后再说"按钮的文字。
 */
internal val laterButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "以后再说",
        color = Palette.muted,
        fontSize = 16.sp
    )
}
