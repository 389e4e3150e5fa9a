/*
 * Builds the top-bar controls: a tappable icon, a search-plus-add action row, an inline search bar
 * and an empty-result message. PageActions places a search BarIcon next to AddMenuButton, whose
 * dropdown open flag is local state that each menu item resets before running its own callback.
 * BarSearchBar holds no text of its own: the caller supplies the query, gets every edit and the
 * clear action through onQuery, and handles leaving search through onClose.
 */
package app.beldevex.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 顶栏右侧的图标按钮（搜索 / 加号）。 */
@Composable
fun BarIcon(icon: WxIcon, onClick: () -> Unit) {
    // Padding is applied after clickable, so the tap area includes it: the 21dp icon gets a
    // 41dp-high touch target with 3dp on each side.
    Box(
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(horizontal = 3.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        WxIconView(icon, tint = Palette.text, size = 21.dp)
    }
}

/** 页面右侧操作：搜索 + 加号。最右侧是加号。 */
@Composable
fun PageActions(onSearch: () -> Unit, addItems: List<AddItem>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        BarIcon(WxIcon.SEARCH, onSearch)
        Spacer(Modifier.width(14.dp))
        AddMenuButton(addItems)
    }
}

/**
 * The icon and the menu share one Box so the dropdown anchors to the plus icon; expanded is
 * remembered here and starts closed each time this enters composition.
 */
@Composable
private fun AddMenuButton(items: List<AddItem>) {
    var expanded by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        // The icon only opens the menu; it closes through a dismiss request (outside tap or back)
        // or by choosing an item.
        BarIcon(WxIcon.PLUS) { expanded = true }
        // The -6dp x offset nudges the menu left of the anchor, and zero tonal elevation keeps the
        // container exactly the given surface colour.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            offset = DpOffset((-6).dp, 0.dp),
            shape = RoundedCornerShape(10.dp),
            containerColor = Palette.surface,
            tonalElevation = 0.dp,
            border = BorderStroke(hairline(), Palette.stroke)
        ) {
            // Rows follow list order, and an empty list opens an empty menu. Each row closes the
            // menu before calling item.onClick, so the menu is already closed if the callback
            // navigates away.
            items.forEach { item ->
                DropdownMenuItem(
                    text = { Text(item.label, color = Palette.text, fontSize = 15.sp, lineHeight = 20.sp) },
                    onClick = {
                        expanded = false
                        item.onClick()
                    },
                    modifier = Modifier.height(44.dp),
                    leadingIcon = {
                        WxIconView(item.icon, tint = Palette.muted, size = 18.dp)
                    },
                    contentPadding = PaddingValues(start = 14.dp, end = 18.dp)
                )
            }
        }
    }
}

/** 搜索条：胶囊输入框（搜索图标 / 输入 / ✕）+ 右侧「取消」。 */
@Composable
fun BarSearchBar(query: String, onQuery: (String) -> Unit, onClose: () -> Unit, hint: String = "搜索") {
    // The same FocusRequester survives recomposition, and the Unit-keyed effect runs once when the
    // bar first appears, so focus moves to the field on opening, not on each keystroke.
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { focus.requestFocus() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .padding(horizontal = 13.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier
                .weight(1f)
                .height(32.dp)
                .background(Palette.surface, RoundedCornerShape(6.dp))
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            WxIconView(WxIcon.SEARCH, tint = Palette.faint, size = 15.dp)
            Spacer(Modifier.width(6.dp))
            // The hint and the field are stacked in one Box, with the hint drawn underneath. It
            // shows only while the query is empty: "" shows the hint, "a" hides it.
            Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                if (query.isEmpty()) Text(hint, color = Palette.faint, fontSize = 15.sp)
                // The field is fully controlled: its text changes only when the caller passes a
                // new query back after onQuery.
                BasicTextField(
                    value = query,
                    onValueChange = onQuery,
                    modifier = Modifier.fillMaxWidth().focusRequester(focus),
                    textStyle = TextStyle(color = Palette.text, fontSize = 15.sp),
                    singleLine = true,
                    cursorBrush = SolidColor(Palette.accent)
                )
            }
            // The clear button appears only when there is text; tapping it sends an empty string
            // through onQuery, which brings the hint back once the caller applies it.
            if (query.isNotEmpty()) {
                Box(
                    modifier = Modifier.clickable { onQuery("") }.padding(start = 6.dp, top = 8.dp, bottom = 8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // A 16dp box with 8dp corners (half its size) draws a circle.
                    Box(
                        Modifier.size(16.dp).background(Palette.faint, RoundedCornerShape(8.dp)),
                        contentAlignment = Alignment.Center
                    ) { Text("×", color = Palette.surface, fontSize = 11.sp, lineHeight = 11.sp) }
                }
            }
        }
        Spacer(Modifier.width(10.dp))
        // Cancel only calls onClose; clearing the query is left to the caller.
        Text("取消", modifier = Modifier.clickable(onClick = onClose), color = Palette.quiet, fontSize = 15.sp)
    }
}

/** 列表无结果（带提示语）。 */
@Composable
fun NoResult(hint: String) {
    // The message is centred horizontally and pushed 72dp below the top of the list area.
    Box(Modifier.fillMaxWidth().padding(top = 72.dp), contentAlignment = Alignment.Center) {
        Text(hint, color = Palette.muted, fontSize = 15.sp)
    }
}
