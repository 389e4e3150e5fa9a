/*
 * Shows every action group in a saved order, with arrow buttons to reorder groups, an edit dialog
 * per group for its label and visibility, and a dialog for restoring hidden actions. All data is
 * read from Store inside remember blocks keyed on the caller's version and a local counter. Every
 * write made here (rename, hide, reorder, restore) bumps that counter, so the reads run again and
 * the page redraws. Group edits are keyed by the origin string, and the shown label falls back to
 * that origin when no name is saved.
 */
package app.beldevex.alt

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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beldevex.data.Store
import app.beldevex.ui.Avatar
import app.beldevex.ui.Gap
import app.beldevex.ui.GroupGap
import app.beldevex.ui.GroupHeader
import app.beldevex.ui.InsetDivider
import app.beldevex.ui.OnOff
import app.beldevex.ui.PageBar
import app.beldevex.ui.Palette
import app.beldevex.ui.PurposeField
import app.beldevex.ui.groupColor

/**
 * The labels page: rename an action group, hide it from the what-are-you-doing
 * page or move it up and down. Renaming only changes the shown label; history
 * stays on the original group.
 */
@Composable
fun TagsScreen(store: Store, version: Int, onBack: () -> Unit, modifier: Modifier = Modifier) {
    // Counter bumped after each store write on this page; because it keys every remember below,
    // the page re-reads the store without waiting for the caller's version to change.
    var local by remember { mutableIntStateOf(0) }
    // Origin of the group whose edit dialog is open; null means the dialog is closed.
    var editingGroup by remember { mutableStateOf<String?>(null) }
    var showingHidden by remember { mutableStateOf(false) }

    // Both keys matter: version picks up changes made elsewhere, local picks up writes made here.
    // Without local, a rename or move would be saved but stay off screen until version changed.
    val custom = remember(version, local) { store.customActions() }
    val order = remember(version, local) { store.groupOrder() }
    val names = remember(version, local) { store.groupNames() }
    val hiddenGroups = remember(version, local) { store.hiddenGroups() }
    val hiddenActions = remember(version, local) { store.hiddenActions() }
    // Origins in display order; the row index into this list enables the arrows and drives
    // moveGroup.
    val groups = remember(version, local) { AltActions.allGroupOrigins(custom, order) }

    // Counts actions per group, built-in specs plus custom ones; keys whose spec lookup gives null
    // are skipped. Example: two built-in specs and one custom action in group A give A → 3. A
    // group with no actions has no entry and shows 0 below.
    val counts = remember(version, local) {
        buildMap<String, Int> {
            for (key in AltActions.ordered) {
                val spec = AltActions.of(key) ?: continue
                put(spec.group, (get(spec.group) ?: 0) + 1)
            }
            for (action in custom) put(action.group, (get(action.group) ?: 0) + 1)
        }
    }

    Column(modifier.fillMaxSize()) {
        PageBar("标签", onBack)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            GroupGap()
            GroupHeader("动作分组")
            // Hidden groups stay in the list, drawn in faded colours with a suffix on the count
            // line, so the edit dialog can show them again.
            groups.forEachIndexed { i, origin ->
                val hidden = origin in hiddenGroups
                Row(
                    Modifier.fillMaxWidth().background(Palette.surface)
                        .clickable { editingGroup = origin }
                        .padding(start = 16.dp, top = 10.dp, end = 12.dp, bottom = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The badge shows the first character of the display name, or of the origin
                    // when no name is saved.
                    Box(
                        Modifier.size(32.dp)
                            .background(if (hidden) Palette.stroke else groupColor(origin), RoundedCornerShape(7.dp)),
                        contentAlignment = Alignment.Center,
                    ) { Text((names[origin] ?: origin).take(1), color = Color.White, fontSize = 15.sp) }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(names[origin] ?: origin, color = if (hidden) Palette.faint else Palette.text, fontSize = 17.sp)
                        Gap(2)
                        Text("${counts[origin] ?: 0} 个行动" + if (hidden) " · 已隐藏" else "", color = Palette.faint, fontSize = 12.sp)
                    }
                    // The up arrow is disabled on the first row and the down arrow on the last;
                    // moveGroup checks bounds again, so it returns without saving for an
                    // out-of-range move.
                    ArrowButton("↑", enabled = i > 0) { moveGroup(groups, store, { local += it }, origin, up = true) }
                    ArrowButton("↓", enabled = i < groups.size - 1) { moveGroup(groups, store, { local += it }, origin, up = false) }
                }
                InsetDivider(60.dp)
            }
            GroupGap()
            // This section appears only while at least one action is hidden. The dialog below
            // depends only on showingHidden, so it stays open after the last restore and shows its
            // empty text.
            if (hiddenActions.isNotEmpty()) {
                GroupHeader("已隐藏的动作")
                Row(
                    Modifier.fillMaxWidth().background(Palette.surface)
                        .clickable { showingHidden = true }
                        .padding(horizontal = 16.dp, vertical = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("已隐藏 ${hiddenActions.size} 个", Modifier.weight(1f), color = Palette.text, fontSize = 17.sp)
                    ArrowButton("›", enabled = true) { showingHidden = true }
                }
                GroupGap()
            }
            Column(Modifier.padding(horizontal = 16.dp)) {
                Text(
                    "改的是显示名和显示位置，历史记录照旧认原来的分组。长按「做什么」页里自己加的动作可以删掉。",
                    color = Palette.faint, fontSize = 12.sp, lineHeight = 18.sp,
                )
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    // The dialog starts from the display name and current visibility. Saving writes both the name
    // and the hidden flag for the origin, even when unchanged, then bumps local and closes.
    editingGroup?.let { target ->
        GroupEditDialog(
            origin = target,
            current = names[target] ?: target,
            shown = target !in hiddenGroups,
            onDismiss = { editingGroup = null },
            onSave = { name, visible ->
                store.setGroupName(target, name)
                store.setGroupHidden(target, !visible)
                local++
                editingGroup = null
            },
        )
    }

    if (showingHidden) {
        // Each restore bumps local, which re-reads hiddenActions, so the open dialog gets a
        // shorter list. specOf resolves a label against built-in and custom actions.
        HiddenActionsDialog(
            labels = hiddenActions.toList(),
            specOf = { label -> AltActions.resolve(label, custom) },
            onRestore = { label ->
                store.setActionHidden(label, false)
                local++
            },
            onDismiss = { showingHidden = false },
        )
    }
}

/** Swaps the group with its neighbour above or below and saves the new order. */
private fun moveGroup(
    groups: List<String>,
    store: Store,
    bump: (Int) -> Unit,
    origin: String,
    up: Boolean,
) {
    // Works on a copy so the remembered list is left as it is; an origin not in the list ends the
    // call with nothing saved.
    val next = groups.toMutableList()
    val at = next.indexOf(origin)
    if (at < 0) return
    val to = if (up) at - 1 else at + 1
    if (to !in next.indices) return
    // Swap: next[to] is read first, then also puts next[at] into next[to], and the old next[to]
    // goes to next[at]. Example: [A, B, C] with B moved up gives at 1, to 0 and [B, A, C].
    next[at] = next[to].also { next[to] = next[at] }
    store.setGroupOrder(next)
    // Reached only after a save, so the page re-reads the order only when it changed.
    bump(1)
}

/** Lists the hidden actions, each with a button to show it again. */
@Composable
private fun HiddenActionsDialog(
    labels: List<String>,
    specOf: (String) -> AltSpec?,
    onRestore: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = { Text("已隐藏的动作") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Shown once every label has been restored while the dialog is open.
                if (labels.isEmpty()) Text("都恢复了。", color = Palette.muted, fontSize = 14.sp)
                labels.forEach { label ->
                    val spec = specOf(label)
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 7.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // When the label resolves to no spec, the colour comes from an empty group
                        // name and no icon is passed.
                        Avatar(label, 30.dp, groupColor(spec?.group ?: ""), spec?.icon)
                        Spacer(Modifier.width(10.dp))
                        Text(label, Modifier.weight(1f), color = Palette.text, fontSize = 15.sp)
                        // Restoring leaves the dialog open; only the close button or a dismiss
                        // request ends it.
                        Text(
                            "恢复",
                            Modifier.clickable { onRestore(label) }.padding(6.dp),
                            color = Palette.accent, fontSize = 15.sp,
                        )
                    }
                }
            }
        },
        containerColor = Palette.surface,
    )
}

/**
 * Square tap target for the row arrows; when disabled, clicks are ignored and the glyph is drawn
 * in the stroke colour.
 */
@Composable
private fun ArrowButton(glyph: String, enabled: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.size(32.dp).clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(glyph, color = if (enabled) Palette.muted else Palette.stroke, fontSize = 17.sp)
    }
}

/**
 * Edits one group's label and visibility. Both fields start from current and shown and are keyed
 * on origin, so opening another group resets them. Save passes the trimmed name and the switch
 * state to onSave; cancel or an outside tap discards both.
 */
@Composable
private fun GroupEditDialog(
    origin: String,
    current: String,
    shown: Boolean,
    onDismiss: () -> Unit,
    onSave: (String, Boolean) -> Unit,
) {
    var name by remember(origin) { mutableStateOf(current) }
    var visible by remember(origin) { mutableStateOf(shown) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onSave(name.trim(), visible) }) { Text("保存") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("标签") },
        text = {
            Column {
                // Each change keeps only the first six characters. Trimming happens only on save,
                // so the stored name can be shorter than what was typed.
                PurposeField(name, origin, onChange = { name = it.take(6) }, maxLines = 1)
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("在做什么页显示", color = Palette.text, fontSize = 15.sp)
                        Gap(2)
                        Text("关掉只是藏起来，动作和记录都还在", color = Palette.faint, fontSize = 12.sp)
                    }
                    // The switch only changes local state; nothing is stored until Save.
                    OnOff(visible) { visible = it }
                }
            }
        },
        containerColor = Palette.surface,
    )
}
