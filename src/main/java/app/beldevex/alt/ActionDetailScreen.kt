/*
 * Renders the detail screen for one installed action. It resolves the label against the built-in
 * and custom actions, then shows an avatar card, an optional intro, today/total/last counts from
 * the store, and two action rows. Every remembered store read is keyed on version, so bumping it
 * refetches actions, counts, logs and group names. If resolution fails, nothing is drawn and
 * onBack is called from a LaunchedEffect. The primary row sends poem actions to onOpenPoem and
 * others to onRoute, and the record row stays disabled until the action has been done once.
 */
package app.beldevex.alt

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beldevex.data.Store
import app.beldevex.poem.normAction
import app.beldevex.ui.Avatar
import app.beldevex.ui.BarIcon
import app.beldevex.ui.Cell
import app.beldevex.ui.Group
import app.beldevex.ui.GroupGap
import app.beldevex.ui.InsetDivider
import app.beldevex.ui.Palette
import app.beldevex.ui.PageBar
import app.beldevex.ui.WxIcon
import app.beldevex.ui.WxIconView
import app.beldevex.ui.fmtAgo
import app.beldevex.ui.groupColor

/**
 * 行动详情页：点进已安装的行动后看到的不是做题器，
 * 而是它本身——它讲什么、你做过几回、上一次是什么时候、该往哪儿去。
 * 做题在这里是「练习」这个按钮进去的结果，不是默认动作。
 */

@Composable
private fun DetailActionRow(
    icon: WxIcon,
    text: String,
    onClick: () -> Unit,
    primary: Boolean = false,
    enabled: Boolean = true,
) {
    // 主动作用强调色，普通动作不染色
    val color = when {
        // Disabled is checked first, so a disabled primary row is drawn faint rather than in the
        // accent color.
        !enabled -> Palette.faint
        primary -> Palette.accent
        else -> Palette.text
    }
    // Same precedence as the label color, except an enabled non-primary icon uses muted instead of
    // text, so the icon reads lighter than its label.
    val iconColor = when {
        !enabled -> Palette.faint
        primary -> Palette.accent
        else -> Palette.muted
    }
    // clickable with enabled = false ignores taps, so onClick cannot fire on a disabled row.
    Row(
        Modifier
            .fillMaxWidth()
            .height(52.dp)
            .clickable(enabled = enabled, onClick = { onClick() }),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        WxIconView(icon, iconColor, size = 21.dp)
        Spacer(Modifier.width(8.dp))
        val weight = if (primary) FontWeight.Medium else FontWeight.Normal
        Text(text, color = color, fontSize = 16.sp, fontWeight = weight)
    }
}

@Composable
fun ActionDetailScreen(
    store: Store,
    version: Int,
    label: String,
    onBack: () -> Unit,
    onRoute: () -> Unit,
    onOpenPoem: () -> Unit,
    onOpenChat: () -> Unit,
    onInfo: () -> Unit = {},
) {
    // The custom list is passed to resolve so user-added labels can be found, and it is reused
    // below to flag them.
    val actions = remember(version) { store.customActions() }
    // 解析不到：先退回去，别画个空白的详情
    val spec = remember(label, version) { AltActions.resolve(label, actions) }
    if (spec == null) {
        // Keyed on Unit, so onBack runs once even if the screen recomposes while spec is still
        // null. After the return, spec is smart-cast to non-null.
        LaunchedEffect(Unit) { onBack() }
        return
    }
    // Custom is decided by exact label equality, not by the normalized name.
    val custom = actions.any { it.label == label }
    // The counts and the log search below all match on this normalized name. Log entries whose
    // action normalizes to the same name therefore count together.
    val name = normAction(label)
    val today = remember(version, name) { store.altCountToday(name) }
    val total = remember(version, name) { store.altCountAll(name) }
    val last = remember(version, name) {
        // lastOrNull takes the final match in the order altLogs returns them. With no match it is
        // null, which the "上次" cell shows as "从没做过".
        store.altLogs().lastOrNull { normAction(it.action) == name }?.at
    }
    // Falls back to the raw group key when no display name is mapped for it.
    val groupName = remember(version) { store.groupNames()[spec.group] ?: spec.group }

    Column(Modifier.fillMaxSize()) {
        PageBar(title = spec.label, onBack = onBack) {
            // onInfo defaults to a no-op, so the icon shows but does nothing unless a caller
            // supplies it.
            BarIcon(WxIcon.MORE, onClick = { onInfo() })
        }

        // weight(1f) gives the scrolling area all the height left under the page bar.
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
            // 头像卡
            Group {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 18.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Avatar(
                        text = spec.label, size = 64.dp,
                        color = groupColor(spec.group), icon = spec.icon,
                    )
                    Spacer(Modifier.width(16.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            spec.label, color = Palette.text, fontSize = 18.sp,
                            fontWeight = FontWeight.Medium, lineHeight = 24.sp,
                        )
                        Spacer(Modifier.height(7.dp))
                        // 分组名，自己加的行动另行标出，再加上今天的次数
                        val sub = buildString {
                            append(groupName)
                            if (custom) append(" · 自己加的")
                            // Example: group "学习", a custom action, today = 3 gives "学习 · 自己加的 ·
                            // 今天 3 次". With today = 0 the last part becomes " · 今天还没做".
                            append(if (today > 0) " · 今天 $today 次" else " · 今天还没做")
                        }
                        Text(sub, color = Palette.muted, fontSize = 13.sp, lineHeight = 18.sp)
                    }
                }
            }

            // 简介 / 规则。诗的原文不在这画，点「去读一首」进去。
            if (spec.intro.isNotBlank()) {
                // The gap and card are emitted only with the intro, so a blank intro leaves no
                // empty card.
                GroupGap()
                Group {
                    Text(
                        spec.intro,
                        modifier = Modifier.fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 15.dp),
                        color = Palette.text, fontSize = 14.sp, lineHeight = 21.sp,
                    )
                }
            }

            // 做过几回
            GroupGap()
            Group {
                Cell(
                    "今天做了", value = if (today > 0) "$today 次" else "还没做",
                )
                InsetDivider()
                Cell("一共做了", value = "$total 次")
                InsetDivider()
                Cell("上次", value = last?.let { fmtAgo(it) } ?: "从没做过")
            }

            // 动作：主操作染色，其余是普通格
            GroupGap()
            Group {
                // spec.kind picks the icon, the text and the callback together, so a poem action
                // never reaches onRoute.
                DetailActionRow(
                    icon = if (spec.kind == AltKind.POEM) WxIcon.BOOK else WxIcon.FOCUS,
                    text = if (spec.kind == AltKind.POEM) "去读一首" else "练习",
                    onClick = { if (spec.kind == AltKind.POEM) onOpenPoem() else onRoute() },
                    primary = true,
                )
                InsetDivider()
                // Enabled only when total > 0, so an action never done cannot open the record
                // view.
                DetailActionRow(
                    WxIcon.NOTE, "记录", onClick = onOpenChat, enabled = total > 0,
                )
            }

            // Trailing space so the last group doesn't sit flush against the bottom when scrolled
            // to the end.
            Spacer(Modifier.height(24.dp))
        }
    }
}
