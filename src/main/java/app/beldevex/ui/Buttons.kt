/*
 * Shared Compose controls in Palette colors: full-width buttons, a row of minute choices, a text
 * field with a hint, and a switch. None of them holds its own state. Each shows the value it is
 * given and reports taps or edits through its callback, so the caller keeps the selection or text
 * and passes it back on recomposition. PrimaryAction is just Btn with a fixed 48dp height and 16sp
 * text.
 */
package app.beldevex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 整宽主按钮；不可用时变淡且不接点击。 */
@Composable
fun PrimaryAction(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    // The size is fixed here, so every primary action on every screen looks the same.
    Btn(text, height = 48, fontSize = 16, enabled = enabled, onClick = onClick)
}

enum class BtnKind { Primary, Secondary }

/** 整宽按钮：Primary 实底，Secondary 浅底描边。 */
@Composable
fun Btn(text: String, kind: BtnKind = BtnKind.Primary, height: Int, fontSize: Int, enabled: Boolean = true, onClick: () -> Unit) {
    // The same shape is used for clipping and for the border, so the border follows the rounded
    // corners.
    val shape = RoundedCornerShape(8.dp)
    val primary = kind == BtnKind.Primary
    Box(
        Modifier
            .fillMaxWidth()
            .height(height.dp)
            .clip(shape)
            .background(if (primary) Palette.button.copy(alpha = if (enabled) 1f else 0.4f) else Palette.surface)
            .then(if (primary) Modifier else Modifier.border(hairline(), Palette.stroke, shape))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The text color does not change with enabled; the Primary fade comes from the background
        // alone.
        Text(text, color = if (primary) Palette.onButton else Palette.text, fontSize = fontSize.sp)
    }
}

/** 一排分钟数，点哪个选哪个。 */
@Composable
fun DurationRow(options: List<Int>, selected: Int, onSelect: (Int) -> Unit) {
    // Each option gets weight 1, so widths are equal; three options share the full width minus two
    // 8dp gaps.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { m ->
            val on = m == selected
            Box(
                Modifier
                    .weight(1f)
                    .height(40.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (on) Palette.accent else Palette.surface)
                    .clickable { onSelect(m) },
                contentAlignment = Alignment.Center,
            ) {
                // The label is the number followed by the minute unit, e.g. 15 becomes "15 分钟".
                Text("$m 分钟", color = if (on) Palette.onButton else Palette.text, fontSize = 15.sp)
            }
        }
    }
}

/** 多行输入框；空时显示 [placeholder]。 */
@Composable
fun PurposeField(
    value: String,
    placeholder: String,
    onChange: (String) -> Unit,
    minLines: Int = 1,
    maxLines: Int = Int.MAX_VALUE,
) {
    // The hint and the input share one style, so the hint sits exactly where typed text will
    // start.
    val style = TextStyle(color = Palette.text, fontSize = 16.sp, lineHeight = 23.sp)
    Box(
        Modifier
            .fillMaxWidth()
            .background(Palette.surface, RoundedCornerShape(8.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        // BasicTextField has no placeholder, so the hint lies under it while the text is empty.
        if (value.isEmpty()) Text(placeholder, style = style.copy(color = Palette.faint), maxLines = maxLines)
        // Setting maxLines to 1 also switches to single-line mode; minLines must not exceed
        // maxLines.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = style,
            minLines = minLines,
            maxLines = maxLines,
            singleLine = maxLines == 1,
            cursorBrush = SolidColor(Palette.accent),
        )
    }
}

/** 行尾开关的样子；没给 [onChange] 时点击交给所在的整行。 */
@Composable
fun OnOff(on: Boolean, onChange: ((Boolean) -> Unit)? = null) {
    // The thumb color is the same in both states; only the track and border switch between accent
    // and stroke.
    Switch(
        checked = on,
        onCheckedChange = onChange,
        colors = SwitchDefaults.colors(
            checkedThumbColor = Palette.onButton,
            checkedTrackColor = Palette.accent,
            checkedBorderColor = Palette.accent,
            uncheckedThumbColor = Palette.onButton,
            uncheckedTrackColor = Palette.stroke,
            uncheckedBorderColor = Palette.stroke,
        ),
    )
}
