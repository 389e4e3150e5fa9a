package app.beldevex.me

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

object `ComposableSingletons$PersonalInfoScreenKt` {
    /**
     * Built once and shared, so this muted dismiss label is not rebuilt on each recomposition.
     */
    internal val `lambda$1721037819`: @Composable RowScope.() -> Unit = {
        Text("算了", color = app.beldevex.ui.Palette.muted, fontSize = 16.sp)
    }
}
