/*
 * Shows a detail page for one action label, reading everything it displays from the Store. Each
 * remembered value is keyed on version, plus the label or the normalized key, so the page only
 * picks up store changes when the caller bumps version. The action is resolved from the label and
 * the store's custom actions; if nothing matches, the page navigates back at once. The linked app,
 * steps and word rows hand navigation to the caller's callbacks, while hiding and deleting write
 * to the Store here and then call onDetailBack.
 */
package app.beldevex.alt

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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beldevex.data.Store
import app.beldevex.poem.normAction
import app.beldevex.settings.appNameOf
import app.beldevex.ui.AppAvatar
import app.beldevex.ui.Avatar
import app.beldevex.ui.Cell
import app.beldevex.ui.Group
import app.beldevex.ui.GroupGap
import app.beldevex.ui.GroupHeader
import app.beldevex.ui.InsetDivider
import app.beldevex.ui.PageBar
import app.beldevex.ui.Palette
import app.beldevex.ui.groupColor

/* 二级页——动作。讲清这个动作是什么、它接着哪个 app、背哪本单词本，以及动作本身的开关。 */
@Composable
fun ActionInfoScreen(
    store: Store,
    version: Int,
    label: String,                // 动作 label
    onBack: () -> Unit,
    onAppPick: () -> Unit,        // 点"关联应用" → 弹应用选择
    onWordbook: () -> Unit = {},   // 点"单词本" → 单词本页
    onWordHow: () -> Unit = {},   // 点"怎么背"
    onNew: () -> Unit = {},      // 点"步骤"
    onDetailBack: () -> Unit,     // 动作被删/被隐藏后调用
) {
    // Loaded once per version and shared by spec and custom, so both decisions are made against
    // the same list.
    val customActions = remember(version) { store.customActions() }
    val spec = remember(version, label) { AltActions.resolve(label, customActions) }
    val custom = remember(version, label) { customActions.find { it.label == label } != null }
    val script = remember(version, label) { store.scriptOf(label) }
    // Depends only on the label. The counts and the linked app are looked up by this normalized
    // key, while the script, the hidden flag and deletion use the raw label.
    val actionKey = remember(label) { normAction(label) }
    val todayCount = remember(version, actionKey) { store.altCountToday(actionKey) }
    val totalCount = remember(version, actionKey) { store.altCountAll(actionKey) }
    // Falls back to the raw group id when groupNames has no entry for it. It falls back to an
    // empty string when spec is null, but that case leaves the page anyway.
    val groupName = remember(version) { spec?.let { store.groupNames()[it.group] ?: it.group } ?: "" }
    val linkedPkg = remember(version, actionKey) { store.actionApp(actionKey) }
    // The word book and the per-round size come from store-wide calls that don't take the action
    // key. They are read for every action but shown only in the WORDS branch below.
    val book = remember(version, actionKey) { store.wordBook() }
    val perRound = remember(version, actionKey) { store.wordSize() }
    // Not keyed on version, so an open confirm dialog stays open when the store refreshes.
    var confirmDelete by remember { mutableStateOf(false) }

    /* 找不到这个动作时直接返回上一页 */
    if (spec == null) {
        // LaunchedEffect(Unit) fires onBack once when this branch is entered, not on every
        // recomposition. The return then skips drawing the page.
        LaunchedEffect(Unit) { onBack() }
        return
    }

    Column(Modifier.fillMaxSize()) {
        PageBar(title = "动作信息", onBack = onBack)
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
        ) {
            /* 头部：图标 + 名称 + 分组与次数 */
            Group {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 18.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Avatar(spec.label, 64.dp, groupColor(spec.group), spec.icon)
                    Spacer(Modifier.width(16.dp))
                    Column(Modifier.weight(1f)) {
                        Text(spec.label, color = Palette.text, fontSize = 18.sp, fontWeight = FontWeight.Medium, lineHeight = 24.sp)
                        Spacer(Modifier.height(7.dp))
                        // For example, groupName "运动" with todayCount 0 and totalCount 5 gives "运动
                        // · 今天还没做 · 一共 5 次". With totalCount 0 the last part is left off. An empty
                        // groupName makes the text start with " · ".
                        val detail = buildString {
                            append(groupName)
                            append(if (todayCount > 0) " · 今天 $todayCount 次" else " · 今天还没做")
                            if (totalCount > 0) append(" · 一共 $totalCount 次")
                        }
                        Text(detail, color = Palette.muted, fontSize = 13.sp, lineHeight = 18.sp)
                    }
                }
            }

            GroupGap()
            GroupHeader("这个动作")
            /* 关联应用、步骤，以及单词类动作的单词本设置 */
            Group {
                // An empty package string means no app is linked. The value then reads "无" and the
                // icon is null, so no avatar is drawn.
                val linked = linkedPkg
                Cell(
                    "关联应用",
                    value = if (linked.isEmpty()) "无" else appNameOf(linked),
                    chevron = true,
                    icon = if (linked.isEmpty()) null else ({ AppAvatar(linked, appNameOf(linked), 32.dp) }),
                    onClick = onAppPick
                )
                /* 有脚本时才显示步骤 */
                if (script != null) {
                    InsetDivider()
                    // The count is the size of the script's steps list. For example, a script with
                    // three steps shows "3 步".
                    Cell("步骤", value = "${script.steps.size} 步", chevron = true, onClick = onNew)
                }
                /* 单词类动作才有单词本和背法 */
                if (spec.kind == AltKind.WORDS) {
                    InsetDivider()
                    Cell("单词本", value = book.name, chevron = true, onClick = onWordbook)
                    InsetDivider()
                    Cell("怎么背", value = "一次 $perRound 个", chevron = true, onClick = onWordHow)
                }
            }

            GroupGap()
            GroupHeader("管理")
            /* 自定义动作可删除，内置动作只能隐藏 */
            Group {
                if (custom) {
                    // Only raises the flag. The removal itself happens in the dialog's confirm
                    // button below.
                    Cell("删除这个动作", danger = true, onClick = { confirmDelete = true })
                } else {
                    // Hiding takes effect at once with no confirmation. onDetailBack then leaves this
                    // screen.
                    Cell("隐藏这个动作", onClick = { store.setActionHidden(label, true); onDetailBack() })
                }
            }

            Spacer(Modifier.height(24.dp))
        }
    }

    // spec is non-null here because the null case returned earlier, so the dialog can read
    // spec.label directly.
    if (confirmDelete) {
        // Drawn outside the Column so it overlays the page. Confirming removes the action, closes
        // the dialog and then calls onDetailBack. Dismissing only clears the flag.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    store.removeCustomAction(spec.label)
                    confirmDelete = false
                    onDetailBack()
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("取消") } },
            title = { Text("删掉「${spec.label}」？", color = Palette.text, fontSize = 17.sp) },
            text = { Text("它的步骤一起删掉，回不来；做过的记录还在。", color = Palette.muted, fontSize = 13.sp) },
            containerColor = Palette.surface
        )
    }
}
