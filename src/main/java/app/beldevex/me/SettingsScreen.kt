/*
 * Settings for the "me" tab: a root list of categories, each opening its own second-level page,
 * switched through a local page state rather than a navigation library. SettingsScreen keeps the
 * current SettingsPage, shows its title in the PageBar and picks the matching page composable.
 * Both system back and the bar's back arrow return a sub-page to ROOT and only leave the screen
 * from ROOT. RootPage reads its summaries from Store, remembered against version, so the caller
 * must change version for store writes to show up. Permission states come in as parameters, not
 * from Store.
 */
package app.beldevex.me

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.beldevex.data.Ai
import app.beldevex.data.InAppTargets
import app.beldevex.data.Store
import app.beldevex.settings.appNameOf
import app.beldevex.ui.Cell
import app.beldevex.ui.Group
import app.beldevex.ui.GroupGap
import app.beldevex.ui.InsetDivider
import app.beldevex.ui.PageBar
import app.beldevex.ui.Palette
import app.beldevex.ui.ThemeMode

/**
 * Each entry carries the title shown in the PageBar; ROOT is the only page whose back action calls
 * the outer onBack.
 */
private enum class SettingsPage(val title: String) {
    ROOT("设置"), GUARD("拦截规则"), THEME("外观"), AI("AI 问答"),
    PERM("权限"), DATA("数据"), ABOUT("关于")
}

/** 我页的设置：根分类列表 + 各分类的二级页。 */
@Composable
fun SettingsScreen(
    store: Store,
    version: Int,
    onBack: () -> Unit,
    accessibility: Boolean,
    overlay: Boolean,
    usage: Boolean,
    onWatched: () -> Unit,
    onOpenAccessibility: () -> Unit,
    onOpenOverlay: () -> Unit,
    onOpenUsage: () -> Unit,
    onChanged: () -> Unit,
    onSetTheme: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Plain remember, so the chosen page is not kept across activity recreation and the screen
    // reopens on ROOT.
    var page by remember { mutableStateOf(SettingsPage.ROOT) }
    /** 二级页优先吃返回；根页的返回才交给外层。 */
    BackHandler(enabled = page != SettingsPage.ROOT) { page = SettingsPage.ROOT }
    Column(modifier.fillMaxSize()) {
        // Same rule as the BackHandler above, so the arrow and system back behave alike.
        PageBar(page.title, onBack = { if (page == SettingsPage.ROOT) onBack() else page = SettingsPage.ROOT })
        when (page) {
            SettingsPage.ROOT -> RootPage(store, version, accessibility, overlay, usage, onWatched) { page = it }
            // GuardPage's callback jumps straight to the AI page instead of back to ROOT.
            SettingsPage.GUARD -> GuardPage(store, version) { page = SettingsPage.AI }
            SettingsPage.THEME -> ThemePage(store, version, onSetTheme)
            SettingsPage.AI -> AiPage(store, version)
            SettingsPage.PERM -> PermPage(
                accessibility, overlay, usage,
                onOpenAccessibility, onOpenOverlay, onOpenUsage,
            )
            // onChanged is handed only to DataPage; no other sub-page gets a change callback here.
            SettingsPage.DATA -> DataPage(store, version, onChanged)
            SettingsPage.ABOUT -> AboutPage()
        }
    }
}

@Composable
private fun RootPage(
    store: Store,
    version: Int,
    accessibilityOn: Boolean,
    overlayOn: Boolean,
    usageOn: Boolean,
    onPickApps: () -> Unit,
    onGo: (SettingsPage) -> Unit,
) {
    // Watched entries are reduced to their base package and deduplicated, so entries sharing a
    // base count once in both the names and the total.
    val list = remember(version) { store.watched().map { InAppTargets.basePkg(it) }.distinct() }
    val count = remember(version) { store.recordCount() }
    val nightLock = remember(version) { store.nightLock }
    val themeMode = remember(version) { store.themeMode }
    val aiReady = remember(version) { store.aiReady }
    /** 三项权限里没给的数量，给「权限」一行的角标和底部提示用。 */
    val pendingCount = listOf(accessibilityOn, overlayOn, usageOn).count { !it }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        GroupGap()
        Group {
            // With 5 apps the subtitle shows the first three names joined by 、 and then " 等 5 个";
            // with 3 or fewer it shows just the names.
            Cell(
                "监督的应用",
                if (list.isEmpty()) "还没选，等于没在拦"
                else list.take(3).joinToString("、") { appNameOf(it) } +
                    (if (list.size > 3) " 等 ${list.size} 个" else ""),
                value = "${list.size} 个",
                chevron = true,
                onClick = onPickApps,
            )
            InsetDivider()
            Cell(
                "拦截规则",
                "夜间禁用、理由校验规则、长时间使用提醒",
                value = if (nightLock) "夜间已启用" else "夜间未启用",
                chevron = true,
                onClick = { onGo(SettingsPage.GUARD) },
            )
        }
        GroupGap()
        Group {
            // A stored themeMode missing from ThemeMode.options falls back to the label "浅色".
            Cell(
                "外观",
                "只影响这个 app，不动手机本身",
                value = ThemeMode.options.firstOrNull { it.first == themeMode }?.second ?: "浅色",
                chevron = true,
                onClick = { onGo(SettingsPage.THEME) },
            )
            InsetDivider()
            // store.aiModel is read on every recomposition, not remembered against version; a
            // model not found in Ai.MODELS shows "已设置".
            Cell(
                "AI 问答",
                if (aiReady) "DeepSeek · 让会话里的它接话" else "还没填 key，会话里的它是哑的",
                value = if (aiReady) Ai.MODELS.firstOrNull { it.first == store.aiModel }?.second ?: "已设置" else "未设置",
                chevron = true,
                onClick = { onGo(SettingsPage.AI) },
            )
        }
        GroupGap()
        Group {
            // With only accessibility off, pendingCount is 1, the value reads "1 项待开" and the cell
            // takes the danger style.
            Cell(
                "权限",
                "无障碍、悬浮窗、使用情况",
                value = if (pendingCount == 0) "全部开启" else "$pendingCount 项待开",
                chevron = true,
                danger = pendingCount > 0,
                onClick = { onGo(SettingsPage.PERM) },
            )
        }
        GroupGap()
        Group {
            Cell(
                "数据",
                "导出记录、清空记录",
                value = "$count 条",
                chevron = true,
                onClick = { onGo(SettingsPage.DATA) },
            )
        }
        GroupGap()
        Group {
            Cell(
                "关于",
                "这个 app 不让你少玩手机",
                chevron = true,
                onClick = { onGo(SettingsPage.ABOUT) },
            )
        }
        // The warning appears only while at least one of the three permissions is missing.
        if (pendingCount > 0) {
            Text(
                "有 $pendingCount 项权限没给，对应环节现在不生效。",
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                color = Palette.warn,
                fontSize = 13.sp,
                lineHeight = 19.sp,
            )
        }
        // Leaves 24dp of space after the last group at the end of the scroll.
        Spacer(Modifier.height(24.dp))
    }
}
