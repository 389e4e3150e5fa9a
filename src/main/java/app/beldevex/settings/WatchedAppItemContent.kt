package app.beldevex.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beldevex.ui.AppAvatar
import app.beldevex.ui.InsetDivider
import app.beldevex.ui.Palette

/**
 * Draws one watched-app row. In removing mode, a tap toggles the row's key in marked instead of
 * opening the app.
 */
internal class WatchedAppItemContent(
    private val items: List<WRow>,
    private val onOpenApp: (String) -> Unit,
    private val removing: MutableState<Boolean>,
    private val marked: MutableState<Set<String>>,
) : @Composable
(@ParameterName(name = "\$this\$items") LazyItemScope, @ParameterName(name = "index") Int) -> Unit {
    @Composable
    override fun invoke(
        `$this$items`: LazyItemScope,
        index: Int
    ) {
        val row = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Palette.surface)
                .clickable {
                    // The set is replaced rather than changed in place, so the state holder sees a
                    // new value and the row redraws.
                    if (removing.value) {
                        marked.value = if (marked.value.contains(row.key)) {
                            marked.value - row.key
                        } else {
                            marked.value + row.key
                        }
                    } else {
                        onOpenApp(row.key)
                    }
                }
                .padding(start = if (removing.value) 12.dp else 16.dp, end = 16.dp)
                .padding(vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (removing.value) {
                // The checkbox toggles the same key as the row click, so both stay in sync.
                Checkbox(
                    checked = marked.value.contains(row.key),
                    onCheckedChange = {
                        marked.value = if (marked.value.contains(row.key)) {
                            marked.value - row.key
                        } else {
                            marked.value + row.key
                        }
                    }, colors = CheckboxDefaults.colors(
                        checkedColor = Palette.warn,
                        uncheckedColor = Palette.stroke, checkmarkColor = Color.White
                    )
                )
            }
            AppAvatar(row.key, row.label, 44.dp)
            Column(
                Modifier
                    .weight(1f)
                    .padding(start = 11.dp)
            ) {
                Text(row.label, color = Palette.text, fontSize = 16.sp, maxLines = 1)
                // With an empty sub, the second line is left out entirely rather than drawn blank.
                if (row.sub.isNotEmpty()) Text(
                    row.sub,
                    color = Palette.muted,
                    fontSize = 13.sp, overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
        // In normal mode the inset is 71 = 16 start padding + 44 avatar + 11 gap, so the divider
        // starts under the label.
        InsetDivider(if (removing.value) 123.dp else 71.dp)
    }
}
