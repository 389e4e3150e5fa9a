/*
 * Draws the settings sub-pages for blocking rules, theme, AI key and model, permissions, data and
 * about. The store-backed pages copy store values into local state keyed on version, so a new
 * version from the caller reloads them. Each tap writes the new value to the store at once and
 * updates the local copy to redraw. Edits that need typing go through dialogs shown after the page
 * column, driven by boolean flags, and seeded with fresh text each time they open. PermPage holds
 * no state and only reflects the flags and callbacks it is given, and DialogField is the text
 * input shared by the dialogs.
 */
package app.beldevex.me

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beldevex.data.Ai
import app.beldevex.data.Store
import app.beldevex.log.Pick
import app.beldevex.log.PickDialog
import app.beldevex.log.modelLabel
import app.beldevex.ui.Cell
import app.beldevex.ui.Gap
import app.beldevex.ui.Group
import app.beldevex.ui.GroupGap
import app.beldevex.ui.GroupHeader
import app.beldevex.ui.InsetDivider
import app.beldevex.ui.OnOff
import app.beldevex.ui.Palette
import app.beldevex.ui.ThemeMode
import app.beldevex.ui.WxIcon
import app.beldevex.ui.WxIconView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 拦截规则：夜间禁用、理由校验规则、AI 判定要求、长时间使用提醒。 */
@Composable
fun GuardPage(store: Store, version: Int, onOpenAi: () -> Unit) {
    // Keyed on version, so these copies reset from the store when the caller bumps version;
    // between bumps the page draws from them, not from the store.
    var nightLock by remember(version) { mutableStateOf(store.nightLock) }
    var aiReason by remember(version) { mutableStateOf(store.aiReasonOn) }
    var warnOn by remember(version) { mutableStateOf(store.usageWarnOn) }
    var warnMin by remember(version) { mutableStateOf(store.usageWarnMin) }
    // The dialog flags are not keyed on version, so an open dialog stays open through a reload.
    var editMin by remember { mutableStateOf(false) }
    var editRules by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        GroupGap()
        Group {
            // There is no save step: the flipped value is stored in the same click.
            Cell(
                "夜间禁用", "23:00–6:00 拦截页不给进，只能换件事或退出",
                onClick = { nightLock = !nightLock; store.nightLock = nightLock },
                right = { OnOff(nightLock) },
            )
        }
        GroupGap(); GroupHeader("理由校验规则")
        // These four rows only describe the rules; they have no click handler and change nothing
        // here.
        Group {
            Cell("最少 4 个字符", "如「看视频」等过短内容不予通过")
            InsetDivider()
            Cell("不接受纯符号或数字", "如「。。。」「？？？」「111」")
            InsetDivider()
            Cell("过滤敷衍用语", "如「看看」「随便」「刷刷」，整句不足 6 个字时判定")
            InsetDivider()
            Cell("同一理由最多使用两次", "字面完全相同的计入")
        }
        GroupGap(); GroupHeader("AI 判定")
        // The switch shows on only while both the saved flag and aiReady hold. A flag left on
        // after the key is cleared therefore displays as off without being rewritten.
        Group {
            // Without a key the judge never runs, so the row leads to the AI page instead.
            Cell(
                "让 AI 看一眼理由",
                if (store.aiReady) "规则放过的理由，再交给模型判一次成不成立" else "还没填 key，点这里去填",
                onClick = { if (!store.aiReady) onOpenAi() else { aiReason = !aiReason; store.aiReasonOn = aiReason } },
                right = { OnOff(aiReason && store.aiReady) },
            )
            InsetDivider()
            Cell("判定要求", "告诉它什么样的理由算成立", chevron = true, onClick = { editRules = true })
        }
        GroupGap(); GroupHeader("长时间使用提醒")
        Group {
            Cell(
                "长时间使用提醒", "在一个被监督的应用里待满时长，提醒一次",
                onClick = { warnOn = !warnOn; store.usageWarnOn = warnOn },
                right = { OnOff(warnOn) },
            )
            InsetDivider()
            // The value column shows the local warnMin, which the threshold dialog refreshes from
            // the store after saving.
            Cell("提醒阈值", "5 到 180 分钟", "$warnMin 分钟", chevron = true, onClick = { editMin = true })
        }
        Spacer(Modifier.height(24.dp))
    }

    // Dialogs are composed after the column, outside the scroll, and exist only while their flag
    // is true.
    if (editMin) {
        // Remembered inside the if, so this state is dropped when the dialog closes and each
        // opening starts from the current warnMin.
        var text by remember { mutableStateOf(warnMin.toString()) }
        // The field takes at most three digits, so typing that would make 1000 or 12a is refused.
        // On save, the label reads the stored value back rather than the typed one, so it shows
        // whatever the store kept. Dismissing or cancelling saves nothing.
        AlertDialog(
            onDismissRequest = { editMin = false },
            dismissButton = {
                TextButton(onClick = { editMin = false }) {
                    Text("取消", color = Palette.muted, fontSize = 16.sp)
                }
            },
            title = {
                Text("提醒阈值", color = Palette.text, fontSize = 17.sp)
            },
            text = { DialogField(text, { v -> if (v.length <= 3 && v.all { it.isDigit() }) text = v }, "分钟", KeyboardType.Number) },
            confirmButton = {
                TextButton(onClick = {
                    // The store keeps the value within 5..180; an empty field keeps the old value.
                    text.toIntOrNull()?.let { store.usageWarnMin = it; warnMin = store.usageWarnMin }
                    editMin = false
                }) {
                    Text("保存", color = Palette.accent, fontSize = 16.sp)
                }
            },
            containerColor = Palette.surface,
        )
    }

    // Tapping outside closes without saving. The left button is not a cancel: it writes an empty
    // prompt and then closes.
    if (editRules) {
        var text by remember { mutableStateOf(store.reasonPrompt) }
        // The field is multi-line, and the text starts from store.reasonPrompt on each opening.
        // Save stores the text as typed, blank included.
        AlertDialog(
            onDismissRequest = { editRules = false },
            dismissButton = {
                // A blank rule text reads back as the default rules.
                TextButton(onClick = { store.reasonPrompt = ""; editRules = false }) {
                    Text("恢复默认", color = Palette.muted, fontSize = 16.sp)
                }
            },
            title = {
                Text("判定要求", color = Palette.text, fontSize = 17.sp)
            },
            text = { DialogField(text, { text = it }, "什么样的理由算成立", singleLine = false) },
            confirmButton = {
                TextButton(onClick = { store.reasonPrompt = text; editRules = false }) {
                    Text("保存", color = Palette.accent, fontSize = 16.sp)
                }
            },
            containerColor = Palette.surface,
        )
    }
}

/** 外观：浅色 / 深色 / 跟随系统。 */
@Composable
fun ThemePage(store: Store, version: Int, onThemeChange: (String) -> Unit) {
    // The page writes nothing to the store itself: a tap moves the local check mark and hands the
    // id to onThemeChange.
    var mode by remember(version) { mutableStateOf(store.themeMode) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        GroupGap()
        Group {
            // Each option is an id and label pair; a divider goes before every option except the
            // first.
            ThemeMode.options.forEachIndexed { i, (id, label) ->
                if (i > 0) InsetDivider()
                Cell(
                    label,
                    onClick = { mode = id; onThemeChange(id) },
                    right = { if (id == mode) WxIconView(WxIcon.CHECK, Palette.accent, size = 20.dp) },
                )
            }
        }
    }
}

/** AI 问答：DeepSeek key 和默认模型。每个 AI 调用都读 store.aiKey。 */
@Composable
fun AiPage(store: Store, version: Int) {
    // Same reload rule as GuardPage: both copies reset from the store when version changes.
    var key by remember(version) { mutableStateOf(store.aiKey) }
    var model by remember(version) { mutableStateOf(store.aiModel) }
    var editKey by remember { mutableStateOf(false) }
    var pickModel by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        GroupGap()
        // takeLast(4) returns the whole key when it has fewer than four characters; a key ending
        // in 1234 shows as …1234.
        Group {
            // Only the last four characters of a saved key are shown.
            Cell(
                "DeepSeek API key",
                if (key.isBlank()) "没有它，会话里的它、AI 判定、AI 推荐都不开" else "只存在这台手机上",
                if (key.isBlank()) "未设置" else "…" + key.takeLast(4),
                chevron = true,
                onClick = { editKey = true },
            )
            InsetDivider()
            // The value column shows modelLabel of the local model id, which is updated right
            // after a pick.
            Cell("模型", "会话没单独选模型时用这个", modelLabel(model), chevron = true, onClick = { pickModel = true })
        }
    }

    if (editKey) {
        // The text starts from the saved key each time the dialog opens. Saving writes the text,
        // then reads the key back from the store, so the row shows what the store holds rather
        // than the raw input.
        var text by remember { mutableStateOf(key) }
        AlertDialog(
            onDismissRequest = { editKey = false },
            dismissButton = {
                TextButton(onClick = { editKey = false }) {
                    Text("算了", color = Palette.muted, fontSize = 16.sp)
                }
            },
            title = {
                Text("DeepSeek API key", color = Palette.text, fontSize = 17.sp)
            },
            text = { DialogField(text, { text = it }, "sk-…  留空就关掉 AI") },
            confirmButton = {
                TextButton(onClick = { store.aiKey = text; key = store.aiKey; editKey = false }) {
                    Text("保存", color = Palette.accent, fontSize = 16.sp)
                }
            },
            containerColor = Palette.surface,
        )
    }

    if (pickModel) {
        // Each model pair becomes a Pick with an empty third field. A pick is stored and shown at
        // once, with no confirm step.
        PickDialog(
            title = "用哪个模型",
            options = Ai.MODELS.map { (id, label) -> Pick(id, label, "") },
            current = model,
            onDismiss = { pickModel = false },
            onPick = { id -> store.aiModel = id; model = id; pickModel = false },
        )
    }
}

/** 权限：三项系统授权，没开的点一下去系统设置里开。 */
@Composable
fun PermPage(
    accessibilityOn: Boolean,
    overlayOn: Boolean,
    usageOn: Boolean,
    onFixAccessibility: () -> Unit,
    onFixOverlay: () -> Unit,
    onFixUsage: () -> Unit,
) {
    // Every row calls its fix callback whether or not the permission is on; only the value text
    // and the danger style follow the flag.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        GroupGap()
        Group {
            Cell(
                "无障碍服务", "不给就检测不到你打开了哪个 app，等于没在拦",
                if (accessibilityOn) "已开启" else "去开启", chevron = true, danger = !accessibilityOn,
                onClick = onFixAccessibility,
            )
            InsetDivider()
            Cell(
                "悬浮窗", "安卓 10 以上没有它，拦截页盖不到别的 app 上",
                if (overlayOn) "已开启" else "去开启", chevron = true, danger = !overlayOn,
                onClick = onFixOverlay,
            )
            InsetDivider()
            Cell(
                "使用情况", "不给就拿不到真实停留时长，对账只能靠估",
                if (usageOn) "已开启" else "去开启", chevron = true, danger = !usageOn,
                onClick = onFixUsage,
            )
        }
    }
}

/** 数据：把记录导出成一份 JSON，或全部清空。 */
@Composable
fun DataPage(store: Store, version: Int, onRecordsCleared: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The count is cached per version and refreshed on this page only after clearing.
    var count by remember(version) { mutableStateOf(store.recordCount()) }
    var confirm by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf("") }
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult // 取消：不动
        // The JSON is built on the calling thread before the coroutine starts; only the file write
        // moves to the IO dispatcher.
        val json = store.exportJson()
        scope.launch {
            val ok = withContext(Dispatchers.IO) {
                // A null stream from openOutputStream becomes an exception through !!. runCatching
                // turns that, like any write error, into ok = false, and use closes the stream
                // either way.
                runCatching { ctx.contentResolver.openOutputStream(uri)!!.use { it.write(json.toByteArray()) } }.isSuccess
            }
            // The note reports the cached count, not a number taken from the written JSON.
            note = if (ok) "已导出 $count 条" else "没导出成功，换个位置试试"
        }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        GroupGap()
        Group {
            // The name is only a suggestion: the file ends up wherever, and under whatever name,
            // the user picks.
            Cell("导出记录", "存成一个 JSON 文件", "$count 条", chevron = true, onClick = { export.launch("beldevex-records.json") })
            InsetDivider()
            Cell("清空记录", "统计、记录、古诗进度", danger = true, onClick = { confirm = true })
        }
        // The note starts empty, so no line shows until an export or a clear sets it.
        if (note.isNotEmpty()) {
            Text(
                note,
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                color = Palette.faint, fontSize = 13.sp,
            )
        }
    }

    // The order matters. Records are cleared, then the count is read back so the page shows the
    // new total, then the dialog closes. onRecordsCleared runs last, so the caller sees an already
    // cleared store.
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            confirmButton = {
                TextButton(onClick = {
                    store.clearRecords()
                    count = store.recordCount()
                    confirm = false
                    note = "已清空"
                    onRecordsCleared()
                }) {
                    Text("清空", color = Palette.warn, fontSize = 16.sp)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirm = false }) {
                    Text("算了", color = Palette.muted, fontSize = 16.sp)
                }
            },
            title = { Text("清空全部 $count 条记录？", color = Palette.text, fontSize = 17.sp) },
            text = {
                Text(
                    "统计、记录、古诗进度都会归零。监督列表和外观设置不动。清完不可恢复。",
                    color = Palette.muted,
                    fontSize = 14.sp,
                    lineHeight = 21.sp
                )
            },
            containerColor = Palette.surface,
        )
    }
}

/** 关于。 */
@Composable
fun AboutPage() {
    // Static text only; it reads nothing from the store and takes no input.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        GroupGap()
        Group {
            Column(Modifier.padding(16.dp)) {
                Text("这个 app 不让你少玩手机", color = Palette.text, fontSize = 16.sp)
                Gap(6)
                Text(
                    "它只做一件事：你打开它之前，先问一句为什么。问完了还想进，那就进。",
                    color = Palette.muted,
                    fontSize = 13.sp,
                    lineHeight = 20.sp
                )
            }
        }
    }
}

/** 弹窗里的输入框，样式同个人信息的编辑弹窗。 */
@Composable
private fun DialogField(
    value: String,
    onChange: (String) -> Unit,
    hint: String,
    keyboard: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
) {
    // The Box stacks the hint and the field in the same spot, so the hint acts as a placeholder
    // under the text.
    Box(
        Modifier
            .fillMaxWidth()
            .background(Palette.field, RoundedCornerShape(6.dp))
            .padding(horizontal = 12.dp, vertical = 11.dp),
    ) {
        // Shown only while value is empty, so it disappears with the first character.
        if (value.isEmpty()) Text(hint, color = Palette.faint, fontSize = 15.sp)
        // keyboard only picks the on-screen keyboard. Any limit on what is typed, like the
        // three-digit check in GuardPage, lives in the caller's onChange.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            textStyle = TextStyle(color = Palette.text, fontSize = 15.sp),
            singleLine = singleLine,
            keyboardOptions = KeyboardOptions(keyboardType = keyboard),
            cursorBrush = SolidColor(Palette.accent),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
