/*
 * Shows a form for creating or editing a custom action and its step list, filled by hand or from
 * an AI draft. Every form field is remembered on orig, and orig is remembered on version and
 * label, so a change in either reloads the form from the store. The draft button launches
 * composeAndFill in this screen's coroutine scope and passes it fill, busy and fail to report back
 * through. Save builds a Script and checks it with ScriptCheck.check against the names taken by
 * other actions. Only an Ok result writes anything to the store and calls onSaved.
 */
package app.beldevex.alt

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beldevex.data.CustomAction
import app.beldevex.data.Prims
import app.beldevex.data.Script
import app.beldevex.data.ScriptCheck
import app.beldevex.data.ScriptStep
import app.beldevex.data.Store
import app.beldevex.ui.Cell
import app.beldevex.ui.Group
import app.beldevex.ui.GroupGap
import app.beldevex.ui.GroupHeader
import app.beldevex.ui.InsetDivider
import app.beldevex.ui.PageBar
import app.beldevex.ui.Palette
import app.beldevex.ui.PrimaryAction
import app.beldevex.ui.PurposeField
import app.beldevex.ui.WxIconView
import kotlinx.coroutines.launch

/**
 * 新建动作 / 改它的步骤：名字、分组、图标、为什么，和几步积木。
 * [label] 为空是新建；否则改这个自定义动作的剧本。"AI 起草"用一句话让 AI 填好整张表。
 */
@Composable
fun ScriptEditorScreen(store: Store, version: Int, label: String?, onBack: () -> Unit, onSaved: () -> Unit) {
    // orig is null when label is null and also when store.scriptOf finds no script for label. In
    // both cases the fields below fall back to the label itself, the default group, a blank icon
    // and reason, and source "manual".
    val orig = remember(version, label) { label?.let { store.scriptOf(it) } }
    // Keyed on orig, so a reload of orig replaces whatever was typed in these fields.
    var name by remember(orig) { mutableStateOf(orig?.label ?: label.orEmpty()) }
    var group by remember(orig) { mutableStateOf(orig?.group ?: "其他") }
    var icon by remember(orig) { mutableStateOf(orig?.icon.orEmpty()) }
    var why by remember(orig) { mutableStateOf(orig?.why.orEmpty()) }
    var source by remember(orig) { mutableStateOf(orig?.source ?: "manual") }
    // A snapshot list, so adding, removing or replacing a step recomposes the step list. It is a
    // new list filled from orig's steps, so edits reach the store only through save.
    val steps = remember(orig) { mutableStateListOf<ScriptStep>().apply { addAll(orig?.steps.orEmpty()) } }
    // Not keyed on orig, so the step picker keeps its open or closed state across a reload.
    var adding by remember { mutableStateOf(false) }
    // Held as MutableState objects rather than delegated vars so they can be handed to
    // composeAndFill, which reads and writes them from its coroutine.
    val want = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val fail = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // custom, groups and groupNames are read from the store again only when version changes.
    val custom = remember(version) { store.customActions() }
    // groups holds the raw group ids shown as chips. groupNames maps an id to its display name,
    // and the chip falls back to the id when there is no name.
    val groups = remember(version) { AltActions.allGroupOrigins(custom, store.groupOrder()) }
    val groupNames = remember(version) { store.groupNames() }
    // 重名只看别的动作：正在改的这个不算
    val taken = remember(version, label) { (AltActions.ordered + custom.map { it.label }).toSet() - setOfNotNull(label) }

    // Applies an AI draft. It clears busy and the error, overwrites every field, marks source as
    // "ai" and replaces the whole step list, so anything typed before the draft is lost.
    fun fill(s: Script) {
        busy.value = false
        fail.value = ""
        name = s.label; group = s.group; icon = s.icon; why = s.why; source = "ai"
        steps.clear(); steps.addAll(s.steps)
    }

    // Name and reason are trimmed before checking; group, icon and source go in as they are.
    // steps.toList() copies the list, so later edits cannot change s.
    fun save() {
        val s = Script(name.trim(), group, icon, why.trim(), steps.toList(), source)
        when (val v = ScriptCheck.check(s, taken)) {
            is ScriptCheck.Result.Bad -> fail.value = v.reason
            ScriptCheck.Result.Ok -> {
                // 改名或改分组：旧的动作连同剧本换成新的
                if (label != null) store.removeCustomAction(label)
                // For an edit, the old entry was removed just before this line, so a rename or a
                // group change leaves no stale action behind. For a new action only this add
                // happens.
                store.addCustomAction(CustomAction(s.label, s.group, s.why, s.icon))
                // The script is stored after its action entry, and onSaved runs only after both
                // writes.
                store.saveScript(s)
                onSaved()
            }
        }
    }

    Column(Modifier.fillMaxSize()) {
        // The title depends on whether label is null, and the save link sits in the bar's trailing
        // slot.
        PageBar(if (label == null) "新的行动" else "改步骤", onBack) {
            Text(
                "保存", color = Palette.accent, fontSize = 16.sp,
                modifier = Modifier.clickable { save() }.padding(horizontal = 6.dp, vertical = 8.dp),
            )
        }
        // weight(1f) gives the scrolling form all the height left under the bar.
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
            GroupHeader("一句话让 AI 起草")
            Column(Modifier.padding(horizontal = 16.dp)) {
                PurposeField(want.value, "比如：睡前读一段英语再答三道题", onChange = { want.value = it }, maxLines = 3)
                Spacer(Modifier.height(10.dp))
                // Disabled while a draft is running or the request is blank, so this button starts
                // at most one draft at a time.
                PrimaryAction(if (busy.value) "起草中…" else "AI 起草", !busy.value && want.value.isNotBlank()) {
                    busy.value = true
                    fail.value = ""
                    // busy and fail are set before the launch, so the button disables on the next
                    // frame. The scope is cancelled when the screen leaves composition, and the
                    // draft is cancelled with it.
                    scope.launch { composeAndFill(want, store, taken, groups, ::fill, busy, fail) }
                }
                if (fail.value.isNotEmpty()) {
                    Text(fail.value, Modifier.padding(top = 8.dp), color = Palette.warn, fontSize = 13.sp, lineHeight = 19.sp)
                }
            }

            GroupGap()
            GroupHeader("名字和为什么")
            Column(Modifier.padding(horizontal = 16.dp)) {
                PurposeField(name, "名字，不超过 12 个字", onChange = { name = it }, maxLines = 1)
                Spacer(Modifier.height(8.dp))
                PurposeField(why, "为什么做这件事（可不填）", onChange = { why = it }, maxLines = 3)
            }

            GroupGap()
            GroupHeader("分组")
            // Shows the chip whose id equals group as selected. A stored group that is not in
            // groups keeps its value, but no chip is shown as selected.
            Chips(groups, group, { groupNames[it] ?: it }) { group = it }

            GroupGap()
            GroupHeader("图标")
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // An icon is chosen and stored by its name string. A blank or unknown stored name
                // selects no icon.
                AltActions.iconChoices.forEach { ic ->
                    val on = ic.name == icon
                    Box(
                        Modifier.size(40.dp)
                            .background(if (on) Palette.accent else Palette.surface, RoundedCornerShape(8.dp))
                            .clickable { icon = ic.name },
                        contentAlignment = Alignment.Center,
                    ) { WxIconView(ic, if (on) Palette.onButton else Palette.muted, size = 22.dp) }
                }
            }

            GroupGap()
            GroupHeader("步骤（最多 5 步）")
            Group {
                // Steps are numbered from 1 and titled with the primitive's name, or with the raw
                // id when Prims.of finds no primitive.
                steps.forEachIndexed { i, st ->
                    if (i > 0) InsetDivider()
                    Cell(
                        "${i + 1}. ${Prims.of(st.id)?.name ?: st.id}",
                        subtitle = Prims.describe(st),
                        right = {
                            Text("删掉", color = Palette.warn, fontSize = 14.sp,
                                modifier = Modifier.clickable { steps.removeAt(i) })
                        },
                    )
                    // 清单的条目、计数的目标这些保持积木默认；提示语每步都能改
                    if (st.id != "checklist") {
                        Box(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp)) {
                            // Each keystroke replaces step i with a copy carrying the new text,
                            // which recomposes the list. The placeholder is the primitive's
                            // description.
                            PurposeField(st.text, Prims.of(st.id)?.desc.orEmpty(), onChange = { steps[i] = st.copy(text = it) }, maxLines = 3)
                        }
                    }
                }
                if (steps.isNotEmpty()) InsetDivider()
                // Toggles the inline list of primitives. Picking one appends a blank step of that
                // type and closes the list.
                Cell("加一步", chevron = true, onClick = { adding = !adding })
                if (adding) {
                    Prims.all.forEach { p ->
                        InsetDivider()
                        Cell(p.name, subtitle = p.desc, onClick = { steps.add(Prims.blank(p.id)); adding = false })
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Draws items as a horizontally scrolling row of pills, labeled through nameOf. The pill equal to
 * selected is highlighted, and a tap passes the raw item, not its display name, to onPick.
 */
@Composable
private fun Chips(items: List<String>, selected: String, nameOf: (String) -> String, onPick: (String) -> Unit) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items.forEach { g ->
            val on = g == selected
            Text(
                nameOf(g),
                color = if (on) Palette.onButton else Palette.text, fontSize = 14.sp,
                modifier = Modifier
                    .background(if (on) Palette.accent else Palette.surface, RoundedCornerShape(14.dp))
                    .clickable { onPick(g) }
                    .padding(horizontal = 14.dp, vertical = 7.dp),
            )
        }
    }
}
