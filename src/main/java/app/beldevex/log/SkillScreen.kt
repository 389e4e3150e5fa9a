/*
 * Lists the skills held by the store, shows one skill's details in a dialog, and lets the user
 * delete it or change the app it is scoped to, where a blank package means it applies everywhere.
 * Store reads are cached with remember, keyed on a local refresh counter and the caller's version.
 * Every write therefore bumps refresh to force a re-read and then calls onChanged. The scope
 * picker is drawn only inside the detail dialog's block, so it can appear only while a skill is
 * open.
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.beldevex.data.Pager
import app.beldevex.data.SkillItem
import app.beldevex.data.Store
import app.beldevex.ui.Palette
import app.beldevex.ui.PageBar
import app.beldevex.ui.Group
import app.beldevex.ui.GroupHeader
import app.beldevex.ui.InsetDivider
import app.beldevex.ui.Cell
import app.beldevex.ui.hairline

@Composable
fun SkillScreen(store: Store, version: Int, onBack: () -> Unit, onChanged: () -> Unit = {}) {
  // This counter is used only as a remember key. Incrementing it after a store write reloads
  // skills and known.
  var refresh by remember { mutableIntStateOf(0) }
  // This is the skill shown in the detail dialog, or null for no dialog. It is a snapshot, so it
  // is re-read after its scope changes.
  var open by remember { mutableStateOf<SkillItem?>(null) }
  // This flag is read only while open is non-null.
  var rescoping by remember { mutableStateOf(false) }
  val skills = remember(refresh, version) { store.skills() }
  // These are candidate packages for the scope picker, in order: built-in apps, then watched
  // packages, then packages already used by skills. Blanks are dropped and the first occurrence of
  // each package is kept. For example, built-in [a,b], watched [b,c] and skill packages ["",a]
  // give [a,b,c].
  val known = remember(refresh, version) {
    val builtin = Pager.knownApps().map { it.first }
    val all = builtin + store.watched()
    (all + store.skills().map { it.pkg }).filter { it.isNotBlank() }.distinct()
  }
  Column(Modifier.fillMaxSize()) {
    PageBar("它学会的", onBack)
    Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
      Text(
        "你演示一遍、它记下来的做法。下次遇到同类的事，它先取这条照做，不用再从头摸屏幕。攒歪了就删掉，重教一遍比改它快。\n标「通用」的，换哪个应用都拿得到；标某个应用名的，只在那一个会话里出现。",
        color = Palette.faint, fontSize = 13.sp, lineHeight = 19.sp,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
      )
      if (skills.isEmpty()) {
        Group {
          Cell("还没学会的", "说一声「记住这个」，它就把刚才那套做法存下来，下次直接用。", top = true, bottom = true)
        }
      } else {
        GroupHeader("共 ${skills.size} 条")
        Group {
          skills.forEachIndexed { i, s ->
            if (i > 0) InsetDivider()
            val scope = if (s.pkg.isBlank()) "通用" else Pager.nameOf(s.pkg)
            // For example, a blank desc with runs 3 gives the "no description" text plus " · used
            // 3 times". With runs 0, nothing is appended.
            val meta = (if (s.desc.isBlank()) "没写说明" else s.desc) + (if (s.runs > 0) " · 用过 ${s.runs} 次" else "")
            Cell(s.name, meta, scope, top = true, onClick = { open = s })
          }
        }
      }
      Spacer(Modifier.height(24.dp))
    }
  }
  // Delete removes the skill by name, closes the dialog, bumps refresh and notifies the caller.
  open?.let { s ->
    AlertDialog(
      onDismissRequest = { open = null },
      containerColor = Palette.surface,
      title = { Text(s.name, color = Palette.text, fontSize = 17.sp) },
      text = {
        Column(Modifier.heightIn(max = 380.dp).verticalScroll(rememberScrollState())) {
          // Tapping the scope row opens the picker on top of this dialog.
          Row(Modifier.fillMaxWidth().clickable { rescoping = true }.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("这条用在哪", color = Palette.muted, fontSize = 13.sp)
            Spacer(Modifier.weight(1f))
            Text(if (s.pkg.isBlank()) "通用" else Pager.nameOf(s.pkg), color = Palette.accent, fontSize = 13.sp)
          }
          Box(Modifier.fillMaxWidth().height(hairline()).background(Palette.stroke))
          Spacer(Modifier.height(10.dp))
          if (s.desc.isNotBlank()) {
            Text(s.desc, color = Palette.muted, fontSize = 14.sp, lineHeight = 20.sp)
            Spacer(Modifier.height(10.dp))
          }
          Text(s.body.ifBlank { "（没有正文）" }, color = Palette.text, fontSize = 13.sp, lineHeight = 20.sp, fontFamily = FontFamily.Monospace)
          Spacer(Modifier.height(8.dp))
        }
      },
      dismissButton = { TextButton(onClick = { open = null }) { Text("关闭", color = Palette.muted) } },
      confirmButton = {
        TextButton(onClick = { store.removeSkill(s.name); open = null; refresh++; onChanged() }) { Text("删除", color = Palette.danger) }
      },
    )
    if (rescoping) {
      // The blank package comes first as the "general" option, followed by one option per known
      // package.
      val picks = buildList {
        add(Pick("", "通用", "哪个会话都拿得到：验证码怎么读、搜索要按回车这类"))
        known.forEach { p -> add(Pick(p, Pager.nameOf(p), "只出现在跟「${Pager.nameOf(p)}」有关的会话里", "只给一个应用")) }
      }
      // onPick writes the new scope and re-reads the skill by name so the open dialog shows it. It
      // then closes the picker, reloads the list and notifies the caller.
      PickDialog(
        title = "这条用在哪",
        options = picks,
        current = s.pkg,
        onDismiss = { rescoping = false },
        onPick = {
          store.setSkillScope(s.name, it)
          open = store.skillOf(s.name)
          rescoping = false
          refresh++
          onChanged()
        },
      )
    }
  }
}
