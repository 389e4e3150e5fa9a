/*
 * Builds the record screen: a scrolling list of chats read from the store, each row showing an
 * avatar, title, last line and time, or an empty state with two buttons when there are none. The
 * caller's version number is the refresh signal. It keys the chat list, the action-mark map and a
 * proactive check, and a true result from that check bumps a local counter that rereads only the
 * list. ChatRow and ChatAvatar draw one entry. actionMarks supplies the group name and action spec
 * used for the avatar and the fallback preview.
 */
package app.beldevex.log

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beldevex.alt.AltActions
import app.beldevex.alt.AltSpec
import app.beldevex.data.Store
import app.beldevex.ui.AppAvatar
import app.beldevex.ui.Avatar
import app.beldevex.ui.Btn
import app.beldevex.ui.BtnKind
import app.beldevex.ui.InsetDivider
import app.beldevex.ui.PageBar
import app.beldevex.ui.Palette
import app.beldevex.ui.WxIcon
import app.beldevex.ui.fmtChatTime
import app.beldevex.ui.groupColor

/** 记录页：每个拦过的应用、做过的事和助理各是一个会话，最近的在上。 */
@Composable
fun ChatListScreen(
    store: Store,
    version: Int,
    onOpen: (Chat) -> Unit,
    onWatched: () -> Unit,
    onDo: () -> Unit,
) {
    // 晚上助理可能先开口：说了就重读一遍列表
    var spoke by remember { mutableIntStateOf(0) }
    // Runs in a coroutine on first show and again whenever version changes. A true result bumps
    // spoke, which keys the list below, so only the chats are reread and the marks stay cached.
    LaunchedEffect(version) { if (Proactive.maybe(store)) spoke++ }
    // Cached until version or spoke changes, so store edits appear here only after the caller
    // passes a new version.
    val list = remember(version, spoke) { Chats.list(store) }
    val marks = remember(version) { actionMarks(store) }

    Column(Modifier.fillMaxSize().background(Palette.bg)) {
        PageBar("记录")
        if (list.isEmpty()) {
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 60.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Text(
                    "还没有记录。选好要拦的应用，每次点开它、每做完一件事，这里都会记一笔。",
                    color = Palette.muted, fontSize = 14.sp, lineHeight = 21.sp, textAlign = TextAlign.Center,
                )
                Btn("选要拦的应用", BtnKind.Primary, height = 44, fontSize = 16, onClick = onWatched)
                Btn("去做点什么", BtnKind.Secondary, height = 44, fontSize = 16, onClick = onDo)
            }
        } else {
            // weight(1f) makes the list take whatever height is left under the page bar inside the
            // full-size column.
            LazyColumn(Modifier.weight(1f).fillMaxWidth().background(Palette.surface)) {
                // Chat keys become item keys, so each key must be unique in the list; LazyColumn
                // rejects a repeated key.
                items(list.size, key = { list[it].key }) { index ->
                    val c = list[index]
                    // Marks are looked up by title, not key, so chats sharing a title share a mark.
                    val mark = marks[c.title]
                    ChatRow(c,
                        mark,
                        {
                            onOpen(c)
                        })
                    // Dividers go only between rows, never after the last. The 67.dp inset is the
                    // row's 12.dp start padding plus the 44.dp avatar plus the 11.dp spacer, so
                    // the line starts under the title.
                    if (index < list.size - 1) InsetDivider(67.dp)
                }
            }
        }
    }
}

/** 列表里的一行：头像、名字、最后一句、时间。 */
@Composable
fun ChatRow(c: Chat, mark: Pair<String, AltSpec>?, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChatAvatar(c, mark, size = 44.dp)
        Spacer(Modifier.width(11.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(c.title, Modifier.weight(1f), color = Palette.text, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A lastAt of 0 or less shows no time at all.
                if (c.lastAt > 0) Text(fmtChatTime(c.lastAt), color = Palette.faint, fontSize = 12.sp)
            }
            Spacer(Modifier.height(4.dp))
            // A blank preview falls back to naming the mark's group, so a group called 运动 gives
            // 「运动」里的动作. Without a mark it becomes one space, so the second line keeps its height.
            Text(
                c.preview.ifBlank { mark?.first?.let { "「$it」里的动作" } ?: " " },
                color = Palette.muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** 会话头像：应用用它的图标，助理和动作用图标方块，其余用名字首字。 */
@Composable
fun ChatAvatar(chat: Chat, action: Pair<String, AltSpec>?, size: Dp) {
    val spec = action?.second
    // The order settles overlaps. A chat with a package always gets the app icon, even when its
    // key is the assistant's or its title matches an action, and the action spec is used only for
    // the rest.
    when {
        chat.pkg != null -> AppAvatar(chat.pkg, chat.title, size)
        chat.key == Chats.ASSISTANT_KEY -> Avatar(chat.title, size, Palette.accent, WxIcon.SPARK)
        // The square shows the action's own label, icon and group color rather than the chat
        // title.
        spec != null -> Avatar(spec.label, size, groupColor(spec.group), spec.icon)
        else -> Avatar(chat.title, size)
    }
}

/** 动作名 → (显示用的分组名, 动作)：内置动作在前，同名的自定义动作不覆盖它。 */
fun actionMarks(store: Store): Map<String, Pair<String, AltSpec>> {
    val out = LinkedHashMap<String, Pair<String, AltSpec>>()
    for (g in AltActions.groupedWith(store.customActions(), store.groupNames()))
        // putIfAbsent keeps the first spec met for each label. A later item with the same label in
        // any group, built-in or custom, is dropped, and chats with that title get the earlier
        // group's mark.
        for (s in g.items) out.putIfAbsent(s.label, g.name to s)
    return out
}
