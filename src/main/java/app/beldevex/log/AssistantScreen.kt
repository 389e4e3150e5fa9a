package app.beldevex.log

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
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
import app.beldevex.data.Assistant
import app.beldevex.data.Store
import app.beldevex.ui.Cell
import app.beldevex.ui.Group
import app.beldevex.ui.GroupGap
import app.beldevex.ui.GroupHeader
import app.beldevex.ui.InsetDivider
import app.beldevex.ui.OnOff
import app.beldevex.ui.PageBar
import app.beldevex.ui.Palette

/** 助理的设置页：提示词、回答长度、开场白、它能看见什么、它做不了的事、清空会话。 */
@Composable
fun AssistantScreen(
    store: Store,
    version: Int,
    onBack: () -> Unit,
    onSettings: () -> Unit,
    onSkills: () -> Unit,
    onChanged: () -> Unit = {},
) {
    var refresh by remember { mutableIntStateOf(0) }
    var editPrompt by remember { mutableStateOf(false) }
    var editStarters by remember { mutableStateOf(false) }
    var showVerbosity by remember { mutableStateOf(false) }
    var showGaps by remember { mutableStateOf(false) }
    var showClear by remember { mutableStateOf(false) }
    val chat = remember(version, refresh) { Chats.assistantChat(store) }
    val verbosity = remember(version, refresh) { Assistant.verbosity(store.assistantVerbosity) }
    val gaps = remember(version, refresh) { store.gaps() }
    fun changed() { refresh++; onChanged() }

    Column(Modifier.fillMaxSize()) {
        PageBar(Chats.ASSISTANT, onBack)
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
            Group {
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 18.dp), verticalAlignment = Alignment.CenterVertically) {
                    ChatAvatar(chat, null, size = 64.dp)
                    Spacer(Modifier.width(16.dp))
                    Column(Modifier.weight(1f)) {
                        Text(chat.title, color = Palette.text, fontSize = 18.sp, fontWeight = FontWeight.Medium)
                        Spacer(Modifier.height(7.dp))
                        Text(
                            if (store.aiReady) "能看见你的账 · 帮你排时间、拿主意" else "还没填 key：我 → 设置 → AI 问答",
                            color = if (store.aiReady) Palette.muted else Palette.warn, fontSize = 13.sp,
                        )
                    }
                }
            }

            GroupGap()
            GroupHeader("它怎么说话")
            Group {
                Cell("提示词", if (Assistant.isCustom(store)) "你改过的版本" else "默认的版本", chevron = true, onClick = { editPrompt = true })
                InsetDivider()
                Cell("回答长度", verbosity.note, verbosity.label, chevron = true, onClick = { showVerbosity = true })
                InsetDivider()
                Cell("开场白", Assistant.starters(store).joinToString(" / "), chevron = true, onClick = { editStarters = true })
            }

            GroupGap()
            GroupHeader("它能看见什么")
            Group {
                Toggle("让它看账", "每次回答前先看一眼你的拦截和完成记录", store.assistantBriefOn) { store.assistantBriefOn = it; changed() }
                InsetDivider()
                Toggle("工具结果记进会话", "推荐动作这类技能跑出来的结果也记在这里", store.aiLogTools) { store.aiLogTools = it; changed() }
                InsetDivider()
                Toggle("晚上主动说一句", "八点以后，一天最多一句", store.proactiveOn) { store.proactiveOn = it; changed() }
            }

            GroupGap()
            Group {
                Cell("它学会的", "点开看全文，攒歪了直接删", chevron = true, onClick = onSkills)
                InsetDivider()
                Cell("它做不了的事", "你要过、它排不出来的动作", if (gaps.isEmpty()) "" else "${gaps.size} 件",
                    chevron = gaps.isNotEmpty(), onClick = if (gaps.isEmpty()) null else ({ showGaps = true }))
                InsetDivider()
                Cell("AI 设置", "key 和默认模型", chevron = true, onClick = onSettings)
            }

            GroupGap()
            Group {
                Cell("清空会话", danger = true, onClick = { showClear = true })
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    if (editPrompt) EditDialog("提示词", Assistant.prompt(store), onDismiss = { editPrompt = false },
        onSave = { store.assistantPrompt = it; editPrompt = false; changed() },
        onReset = { store.assistantPrompt = ""; editPrompt = false; changed() })

    if (editStarters) EditDialog("开场白（一行一句）", Assistant.starters(store).joinToString("\n"), onDismiss = { editStarters = false },
        onSave = { store.assistantStarters = it; editStarters = false; changed() },
        onReset = { store.assistantStarters = ""; editStarters = false; changed() })

    if (showVerbosity) PickDialog(
        title = "回答长度",
        options = Assistant.VERBOSITIES.map { Pick(it.id, it.label, it.note) },
        current = verbosity.id,
        onDismiss = { showVerbosity = false },
        onPick = { store.assistantVerbosity = it; showVerbosity = false; changed() },
    )

    if (showGaps) AlertDialog(
        onDismissRequest = { showGaps = false },
        confirmButton = { TextButton(onClick = { showGaps = false }) {
            Text(
            	text = "关闭",
            	color = Palette.muted,
            	fontSize = 16.sp
            )
        } },
        dismissButton = { TextButton(onClick = { store.clearGaps(); showGaps = false; changed() }) {
            Text(
            	text = "清空",
            	color = Palette.warn,
            	fontSize = 16.sp
            )
        } },
        title = {
            Text(
            	text = "它做不了的事",
            	color = Palette.text,
            	fontSize = 17.sp
            )
        },
        text = {
            Column(Modifier.heightIn(max = 380.dp).verticalScroll(rememberScrollState())) {
                gaps.forEach { (text, n) ->
                    Text(if (n > 1) "$text（$n 次）" else text, Modifier.padding(vertical = 6.dp), color = Palette.text, fontSize = 14.sp, lineHeight = 20.sp)
                }
            }
        },
        containerColor = Palette.surface,
    )

    if (showClear) AlertDialog(
        onDismissRequest = { showClear = false },
        confirmButton = { TextButton(onClick = {
            store.clearSays(Chats.ASSISTANT_KEY)
            store.setChatMemo(Chats.ASSISTANT_KEY, emptyList())
            store.setChatMemoAt(Chats.ASSISTANT_KEY, 0)
            showClear = false
            changed()
        }) {
            Text(
            	text = "清空",
            	color = Palette.accent,
            	fontSize = 16.sp
            )
        } },
        dismissButton = { TextButton(onClick = { showClear = false }) {
            Text(
            	text = "取消",
            	color = Palette.muted,
            	fontSize = 16.sp
            )
        } },
        title = {
            // Dialog titles use 17.sp, one step above the 16.sp action labels.
            Text(
            	text = "清空「AI助理」的会话记录？",
            	color = Palette.text,
            	fontSize = 17.sp
            )
        },
        text = {
            // A 20.sp line height on 14.sp text gives about 1.43× spacing for this multi-line body.
            Text(
            	text = "本会话内的全部消息与工具调用记录将被删除，且无法恢复。拦截记录与完成记录不受影响。",
            	color = Palette.muted,
            	fontSize = 14.sp,
            	lineHeight = 20.sp
            )
        },
        containerColor = Palette.surface,
    )
}

@Composable
private fun Toggle(title: String, note: String, on: Boolean, onFlip: (Boolean) -> Unit) {
    Cell(title, note, onClick = { onFlip(!on) }, right = { OnOff(on) })
}

/** 改一段文字：保存 / 恢复默认。 */
@Composable
private fun EditDialog(title: String, initial: String, onDismiss: () -> Unit, onSave: (String) -> Unit, onReset: () -> Unit) {
    var text by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onSave(text) }) {
            Text(
            	text = "保存",
            	color = Palette.accent,
            	fontSize = 16.sp
            )
        } },
        dismissButton = { TextButton(onClick = onReset) {
            Text(
            	text = "恢复默认",
            	color = Palette.muted,
            	fontSize = 16.sp
            )
        } },
        title = { Text(title, color = Palette.text, fontSize = 17.sp) },
        text = {
            OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth().heightIn(min = 160.dp, max = 360.dp), textStyle = androidx.compose.ui.text.TextStyle(fontSize = 14.sp))
        },
        containerColor = Palette.surface,
    )
}
