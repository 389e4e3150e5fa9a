/*
 * Renders a chat's settings page and writes every change straight back to Store, using a local
 * refresh counter plus the caller's version as remember keys so values are re-read after each
 * write. Five boolean flags open one dialog each: four go through PickDialog and one lists
 * memories. The confirm dialog clears the conversation. Every write handler bumps refresh and then
 * calls onChanged, so the page and the caller both see new values. modelLabel turns a model id
 * into display text for the model row and the model picker.
 */
package app.beldevex.log

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beldevex.data.Ai
import app.beldevex.data.Personas
import app.beldevex.data.Roles
import app.beldevex.data.Store
import app.beldevex.data.Traits
import app.beldevex.ui.Group
import app.beldevex.ui.GroupGap
import app.beldevex.ui.GroupHeader
import app.beldevex.ui.Cell
import app.beldevex.ui.InsetDivider
import app.beldevex.ui.OnOff
import app.beldevex.ui.PageBar
import app.beldevex.ui.Palette
import app.beldevex.ui.WxIcon
import app.beldevex.ui.WxIconView
import app.beldevex.ui.hairline

@Composable
fun ChatInfoScreen(
    store: Store,
    chat: Chat,
    version: Int,
    onBack: () -> Unit,
    onChanged: () -> Unit = {},
    onSkills: () -> Unit = {},
) {
    // Bumped after every store write; it is part of the remember keys below, so those cached reads
    // run again on the next recomposition instead of showing stale values.
    var refresh by remember { mutableIntStateOf(0) }
    var showRole by remember { mutableStateOf(false) }
    var showTrait by remember { mutableStateOf(false) }
    var showPersona by remember { mutableStateOf(false) }
    var showModel by remember { mutableStateOf(false) }
    var showMemory by remember { mutableStateOf(false) }
    var showClear by remember { mutableStateOf(false) }

    // A chat with a pkg is the intercepted-app kind, and isHub marks the single assistant chat;
    // both flags steer defaults and which rows appear.
    val isPkg = chat.pkg != null
    val isHub = chat.key == Chats.ASSISTANT_KEY
    // Keyed only on chat key and version, not refresh, because nothing on this page changes action
    // marks; it is looked up by chat title and stays null for pkg chats.
    val action = remember(chat.key, version) { if (isPkg) null else actionMarks(store)[chat.title] }

    val ai = remember(chat.key, version, refresh) { store.chatAi(chat.key) }
    // The role read depends on both flags, so hub, pkg and ordinary chats can each resolve a
    // different role id for the same stored data.
    val roleId = remember(chat.key, version, refresh) { store.chatRole(chat.key, isHub, isPkg) }
    // Roles, Traits and Personas lookups are not remembered; they re-run on every recomposition
    // from the cached ids.
    val role = Roles.of(roleId)
    val traitId = remember(chat.key, version, refresh) { store.chatTrait(chat.key, isPkg) }
    val trait = Traits.of(traitId)
    val persona = remember(chat.key, version, refresh) { store.chatPersona(chat.key) }
    val who = Personas.of(persona)
    val memo = remember(chat.key, version, refresh) { store.chatMemo(chat.key) }
    val chatModel = remember(chat.key, version, refresh) { store.chatModel(chat.key) }
    // Only the size is kept; it drives both the clear row's text and whether that row is clickable
    // at all.
    val count = remember(chat.key, version, refresh) { store.says(chat.key).size }

    Column(Modifier.fillMaxSize()) {
        PageBar("聊天信息", onBack)
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
        ) {
            // 头部卡片：头像 + 名字 + 一句话
            Group {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ChatAvatar(chat, action, size = 64.dp)
                    Spacer(Modifier.width(16.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            chat.title,
                            color = Palette.text,
                            fontSize = 18.sp,
                            lineHeight = 24.sp,
                            fontWeight = FontWeight.Medium,
                        )
                        Spacer(Modifier.height(7.dp))
                        // The branches are checked in order, so a hub chat never shows the pkg or
                        // action text even if those flags were also set.
                        Text(
                            when {
                                isHub -> "能看见你的账 · 帮你排时间、拿主意"
                                isPkg -> "被拦的应用 · 这里记着每次进出的账"
                                // action.first is shown as the name of the group the action
                                // belongs to.
                                action != null -> "「${action.first}」里的动作 · 每做完一次记一笔"
                                else -> "每次做完记一笔"
                            },
                            color = Palette.muted,
                            fontSize = 13.sp,
                            lineHeight = 18.sp,
                        )
                    }
                }
            }

            // 它是谁：接话开关，再加关系、性格、人设、记忆、模型
            GroupGap()
            GroupHeader("它是谁")
            Group {
                // The hub chat gets no reply toggle, so the divider after it is skipped too and
                // the role cell starts the group.
                if (!isHub) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Clicking anywhere on the row flips the stored flag, just like
                                // the switch below; both paths write, bump refresh and notify.
                                store.setChatAi(chat.key, !ai)
                                refresh++
                                onChanged()
                            }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text("让它接话", color = Palette.text, fontSize = 16.sp)
                            Spacer(Modifier.height(3.dp))
                            // When the AI is not ready, the subtitle becomes a hint to fill in the
                            // key, in warning colour; the toggle stays usable either way.
                            Text(
                                if (store.aiReady) "你发一句，它接一句。关掉之后它一句也不说"
                                else "还没填 key：我 → 设置 → AI 问答",
                                color = if (store.aiReady) Palette.muted else Palette.warn,
                                fontSize = 13.sp,
                                lineHeight = 18.sp,
                            )
                        }
                        Spacer(Modifier.width(10.dp))
                        OnOff(ai) {
                            store.setChatAi(chat.key, it)
                            refresh++
                            onChanged()
                        }
                    }
                    InsetDivider()
                }

                Cell("关系", role.note, role.label, chevron = true, onClick = { showRole = true })
                InsetDivider()

                Cell("性格", trait.note, trait.label, chevron = true, onClick = { showTrait = true })
                InsetDivider()

                Cell(
                    "人设",
                    who?.note ?: "不套人设，就用它本来的声音",
                    who?.label ?: "无",
                    chevron = true,
                    onClick = { showPersona = true },
                )
                InsetDivider()

                // With no memories, the row has no chevron and a null click handler, so the memory
                // dialog can only open when there is something to list.
                Cell(
                    "它记住的",
                    if (memo.isEmpty()) "还没攒够。聊过几轮之后，它会自己挑出关于你的几句记着"
                    else "关于你的 ${memo.size} 条。点开能看，也能让它忘掉",
                    if (memo.isEmpty()) "无" else "${memo.size} 条",
                    chevron = memo.isNotEmpty(),
                    onClick = if (memo.isEmpty()) null else ({ showMemory = true }),
                )
                InsetDivider()

                // The subtitle compares the chat's model with the global settings model; if they
                // are equal, the row reads as following settings even when the id was stored per
                // chat.
                Cell(
                    "模型",
                    if (chatModel == store.aiModel) "跟设置页里选的一样" else "只在这一个会话里用",
                    modelLabel(chatModel),
                    chevron = true,
                    onClick = { showModel = true },
                )
            }
            Text(
                "关系决定它站在哪儿说话，性格和人设只决定语气 —— 这三层都不动它手里的记录，也不会真的变成某个人。",
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                color = Palette.faint,
                fontSize = 13.sp,
                lineHeight = 19.sp,
            )

            // 它能做什么：能力开关
            GroupGap()
            GroupHeader("它能做什么")
            Group {
                // Tool states are read on each recomposition rather than remembered; a row click
                // writes the inverted value and refresh++ forces the redraw that reads it back.
                ChatTools.ALL.forEachIndexed { i, key ->
                    if (i > 0) InsetDivider()
                    // ChatTools.defaultOn(key) is passed as the fallback for chats that have never
                    // stored a value for this tool.
                    val on = store.chatTool(chat.key, key, ChatTools.defaultOn(key))
                    Cell(
                        ChatTools.label(key),
                        ChatTools.note(key),
                        onClick = {
                        store.setChatTool(chat.key, key, !on)
                        refresh++
                        onChanged()
                    },
                        right = {
                            OnOff(on)
                        },
                    )
                }
            }

            // 它学会的：手册
            GroupGap()
            // Not keyed on chat.key, since store.skills() takes no chat argument; the count shown
            // is the same on every chat's page.
            val skills = remember(version, refresh) { store.skills() }
            GroupHeader("它学会的")
            Group {
                Cell(
                    "它攒下的做法",
                    if (skills.isEmpty()) "还没有。在会话里说「我教你 XX」，你操作一遍，回来点结束"
                    else "点开看全文，攒歪了直接删",
                    if (skills.isEmpty()) "" else "${skills.size} 条",
                    chevron = true,
                    onClick = onSkills,
                )
            }

            // 记录
            GroupGap()
            GroupHeader("记录")
            Group {
                // With zero messages, the row is neither red nor clickable, so the clear dialog
                // cannot open on an empty chat.
                Cell(
                    "清空这里的对话",
                    if (count == 0) "现在还没有对话" else "现在 $count 条。只删你和它说的话，拦截记录、完成记录都不动",
                    danger = count > 0,
                    onClick = if (count > 0) ({ showClear = true }) else null,
                )
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    // Each picker closes itself in onPick before refresh++, because PickDialog never closes on its
    // own after a selection.
    if (showRole) {
        PickDialog(
            title = "它跟你什么关系",
            options = Roles.all.map { Pick(it.id, it.label, it.note) },
            current = roleId,
            onDismiss = { showRole = false },
            onPick = { id ->
                store.setChatRole(chat.key, id)
                showRole = false
                refresh++
                onChanged()
            },
        )
    }

    if (showMemory) {
        // The dismiss slot holds the destructive "forget all" action; it empties the list and also
        // resets the memo position to 0.
        AlertDialog(
            onDismissRequest = { showMemory = false },
            confirmButton = { TextButton(onClick = { showMemory = false }) { Text("好") } },
            dismissButton = {
                TextButton(onClick = {
                    store.setChatMemo(chat.key, emptyList())
                    store.setChatMemoAt(chat.key, 0)
                    showMemory = false
                    refresh++
                    onChanged()
                }) { Text("全忘掉", color = Palette.danger) }
            },
            title = { Text("它记住的", color = Palette.text, fontSize = 17.sp) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // Iterates the memo snapshot taken at composition time; each delete writes
                    // from that snapshot and then closes the dialog, so the next delete works from
                    // a fresh read.
                    memo.forEach { line ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(vertical = 7.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                line,
                                Modifier.weight(1f),
                                color = Palette.text,
                                fontSize = 14.sp,
                                lineHeight = 20.sp,
                            )
                            Spacer(Modifier.width(12.dp))
                            Text(
                                "删掉",
                                color = Palette.accent,
                                fontSize = 13.sp,
                                modifier = Modifier.clickable {
                                    // List minus an element removes only its first occurrence, so
                                    // of two identical lines one survives a single delete.
                                    store.setChatMemo(chat.key, memo - line)
                                    showMemory = false
                                    refresh++
                                    onChanged()
                                },
                            )
                        }
                    }
                }
            },
            containerColor = Palette.surface,
        )
    }

    if (showTrait) {
        PickDialog(
            title = "它怎么说话",
            options = Traits.all.map { Pick(it.id, it.label, it.note) },
            current = traitId,
            onDismiss = { showTrait = false },
            onPick = { id ->
                store.setChatTrait(chat.key, id)
                showTrait = false
                refresh++
                onChanged()
            },
        )
    }

    if (showPersona) {
        // The leading option with id "" stands for no persona; since current is the stored
        // persona, an empty stored value highlights that first row.
        PickDialog(
            title = "让它像谁",
            options = listOf(Pick("", "不套人设", "就是它本来的声音")) +
                Personas.byGroup().map { Pick(it.id, it.label, it.note, it.group) },
            current = persona,
            onDismiss = { showPersona = false },
            onPick = { id ->
                store.setChatPersona(chat.key, id)
                showPersona = false
                refresh++
                onChanged()
            },
        )
    }

    // The model picker puts a follow-settings entry first and then lists Ai.MODELS; the model
    // whose label is "推理" gets the slower, more careful note, and every other model gets the
    // quick-reply note.
    if (showModel) {
        PickDialog(
            title = "用哪个模型",
            options = listOf(Pick("", "跟随设置", "设置页里选的是「${modelLabel(store.aiModel)}」")) +
                Ai.MODELS.map { (id, label) ->
                    Pick(id, label, if (label == "推理") "想得更久，看得更细，回得慢" else "开口快，适合一句顶一句")
                },
            current = if (chatModel == store.aiModel) "" else chatModel,
            onDismiss = { showModel = false },
            onPick = { id ->
                store.setChatModel(chat.key, id)
                showModel = false
                refresh++
                onChanged()
            },
        )
    }

    // Confirming wipes the messages and also the memories with their position reset, matching the
    // dialog text; the dialog flag is cleared first.
    if (showClear) {
        AlertDialog(
            onDismissRequest = { showClear = false },
            confirmButton = {
                TextButton(onClick = {
                    showClear = false
                    store.clearSays(chat.key)
                    store.setChatMemo(chat.key, emptyList())
                    store.setChatMemoAt(chat.key, 0)
                    refresh++
                    onChanged()
                }) { Text("清空", color = Palette.danger) }
            },
            dismissButton = {
                TextButton(onClick = { showClear = false }) { Text("算了") }
            },
            title = { Text("清空「${chat.title}」的对话？", color = Palette.text, fontSize = 17.sp) },
            text = { Text("只删这一边的对话和它攒下的记忆。删了没有「撤销」。", fontSize = 14.sp, color = Palette.muted) },
            containerColor = Palette.surface,
        )
    }
}

/**
 * Shows a scrollable single-choice list whose only button is cancel, and reports a tapped row
 * through onPick(id) without closing itself. The caller must clear its own flag in onPick. Rows
 * whose id equals current get accent text and a check mark, so any duplicate ids would all look
 * selected. A group label is placed before the first row of each run of equal, non-empty group
 * values, and other rows after the first get a hairline above. For groups "", "A", "A", "B", row 0
 * gets nothing, row 1 gets an "A" header with 14dp top padding, row 2 gets a hairline, and row 3
 * gets a "B" header.
 */
@Composable
fun PickDialog(
    title: String,
    options: List<Pick>,
    current: String,
    onDismiss: () -> Unit,
    onPick: (String) -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text(title, color = Palette.text, fontSize = 17.sp) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                options.forEachIndexed { i, o ->
                    // 每组第一条前先顶一行组名，同组之间用细线隔开
                    if (o.group.isNotEmpty() && (i == 0 || options[i - 1].group != o.group)) {
                        Text(
                            o.group,
                            Modifier.padding(top = if (i == 0) 0.dp else 14.dp, bottom = 4.dp),
                            color = Palette.faint,
                            fontSize = 13.sp,
                        )
                    } else if (i > 0) {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(hairline())
                                .background(Palette.stroke),
                        )
                    }
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { onPick(o.id) }
                            .padding(vertical = 11.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                o.label,
                                color = if (o.id == current) Palette.accent else Palette.text,
                                fontSize = 16.sp,
                            )
                            if (o.note.isNotEmpty()) {
                                Spacer(Modifier.height(3.dp))
                                Text(
                                    o.note,
                                    color = Palette.muted,
                                    fontSize = 13.sp,
                                    lineHeight = 18.sp,
                                )
                            }
                        }
                        if (o.id == current) {
                            Spacer(Modifier.width(10.dp))
                            WxIconView(WxIcon.CHECK, Palette.accent, size = 20.dp)
                        }
                    }
                }
            }
        },
        containerColor = Palette.surface,
    )
}

/**
 * Resolves an id against Ai.MODELS pairs of id and label; an unknown non-blank id comes back
 * unchanged as its own label, and a blank one becomes the follow-settings text, so "" gives "跟随设置"
 * while "abc" gives "abc".
 */
fun modelLabel(id: String): String =
    Ai.MODELS.firstOrNull { it.first == id }?.second ?: id.ifBlank { "跟随设置" }
