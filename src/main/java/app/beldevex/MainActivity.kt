/*
 * Hosts the app's whole UI in one activity: a four-tab home plus full-screen sub-pages, driven by
 * two Compose state fields, tab and sub. Each screen is handed callbacks that assign the next Sub
 * value. Each Sub carries its own return information (back, from, fromSettings, fromChat and so
 * on), so both the on-screen back buttons and the system back handler can rebuild the previous
 * page. refreshKey is bumped whenever data may have changed, so screens that receive it reload
 * from the shared Store. The activity also checks three system permissions on each composition,
 * opens their settings pages, and turns an incoming suggest intent into the Suggest page.
 */
package app.beldevex

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import app.beldevex.alt.ActionAppPickerScreen
import app.beldevex.alt.ActionDetailScreen
import app.beldevex.alt.ActionInfoScreen
import app.beldevex.alt.ContactsScreen
import app.beldevex.alt.ScriptEditorScreen
import app.beldevex.alt.TagsScreen
import app.beldevex.alt.WordBatchScreen
import app.beldevex.alt.WordHowScreen
import app.beldevex.alt.WordbankScreen
import app.beldevex.alt.WordbookScreen
import app.beldevex.circle.CircleDetailScreen
import app.beldevex.circle.CircleScreen
import app.beldevex.circle.Moment
import app.beldevex.data.InAppTargets
import app.beldevex.data.Store
import app.beldevex.data.WordCard
import app.beldevex.discover.DiscoverScreen
import app.beldevex.log.ChatListScreen
import app.beldevex.me.PersonalInfoScreen
import app.beldevex.me.ProfileScreen
import app.beldevex.me.SettingsScreen
import app.beldevex.poem.PoemScreen
import app.beldevex.service.GateAccessibilityService
import app.beldevex.settings.AppPickerScreen
import app.beldevex.settings.QuietAppsScreen
import app.beldevex.settings.SuggestScreen
import app.beldevex.settings.WatchedAppDetailScreen
import app.beldevex.settings.WatchedAppsScreen
import app.beldevex.stats.StatsScreen
import app.beldevex.ui.Palette
import app.beldevex.ui.PermIssue
import app.beldevex.ui.PermissionDialog
import app.beldevex.ui.TabSpec
import app.beldevex.ui.BottomTabs
import app.beldevex.ui.BeldevexTheme
import app.beldevex.ui.WxIcon
import app.beldevex.ui.applyTheme

class MainActivity : ComponentActivity() {

    /**
     * Intent extra keys read by handleSuggest: the package name that opens the Suggest page, and
     * an optional minute count that defaults to 0 when absent.
     */
    companion object {
        const val EXTRA_SUGGEST = "suggest_pkg"
        const val EXTRA_SUGGEST_MIN = "suggest_min"
    }

    /**
     * Declaration order is the tab bar order: BottomTabs gets tab.ordinal as the selected index,
     * and the click handler maps an index back through Tab.entries, so reordering entries reorders
     * the bar.
     */
    private enum class Tab(val label: String, val icon: WxIcon) {
        LOG("记录", WxIcon.LIST),
        DO("做什么", WxIcon.GRID),
        DISCOVER("发现", WxIcon.COMPASS),
        ME("我", WxIcon.ME),
    }

    /* ----- 子页面 ----- */
    /** A full-screen sub-page. */
    private sealed interface Sub {
        /**
         * Both back paths check fromPoem before backToAction, so a chat with both set returns to
         * the poem page; with neither set it returns to the tab home.
         */
        data class Chat(val chat: app.beldevex.log.Chat, val fromPoem: Boolean = false, val backToAction: String? = null) : Sub // 对话页
        data class Assistant(val back: Sub? = null) : Sub   // 助手页
        /**
         * A null label means a brand-new action, and backing out goes to the home; with a label,
         * backing out goes to that action's ActionInfo page.
         */
        data class NEW_ACTION(val label: String? = null) : Sub   // 新建行为
        /**
         * The Action* and Word* pages pass label and back unchanged from page to page, so leaving
         * the whole chain through ActionInfo and ActionDetail still ends at the page that first
         * opened the action.
         */
        data class ActionAppPick(val label: String, val back: Sub? = null) : Sub   // 手动选择应用
        data class ActionDetail(val label: String, val back: Sub? = null) : Sub     // 行为详情
        data class ActionInfo(val label: String, val back: Sub? = null) : Sub    // 行为基础信息
        data class ChatInfo(val chat: app.beldevex.log.Chat, val from: Sub) : Sub  // 对话基础信息
        /**
         * CIRCLE and CIRCLE_SEARCH render the same CircleScreen; only the openSearch flag differs.
         */
        data object CIRCLE : Sub                                 // 情绪圈
        data object CIRCLE_SEARCH : Sub                          // 情绪圈检索
        data class CircleMoment(val moment: Moment) : Sub   // 某条情绪的详情

        data object TAGS : Sub
        data object STATS : Sub
        data object PERSONAL : Sub
        data class WATCHED(val fromSettings: Boolean = false) : Sub
        data class Suggest(val pkg: String, val minutes: Int) : Sub
        data class WordHow(val label: String, val back: Sub? = null) : Sub
        data class WordStore(val label: String, val back: Sub? = null) : Sub
        data class Wordbook(val label: String, val back: Sub? = null) : Sub
        data class WordBatch(val card: WordCard, val back: Sub? = null) : Sub
        /**
         * back is non-null here because Skills is only opened from ChatInfo or Assistant, which
         * pass themselves.
         */
        data class Skills(val back: Sub) : Sub
        /**
         * The default back is the watched-apps list opened from the home (fromSettings false);
         * QUIET passes itself and quiet = true instead.
         */
        data class PICKER(val back: Sub = WATCHED(), val quiet: Boolean = false) : Sub
        /** One watched app's sub-page; [back] is the page it was opened from. */
        data class WatchedApp(
            val pkg: String,
            val fromSettings: Boolean = false,
            val back: Sub? = null,
        ) : Sub
        data object QUIET : Sub
        data object SETTINGS : Sub
        data class PoemDetail(
            val title: String? = null,
            val fromChat: app.beldevex.log.Chat? = null,
            val fromAction: String? = null,
        ) : Sub
    }

    /**
     * Set in onCreate before anything reads it, and shared with every screen and with the
     * permission-helper methods.
     */
    private lateinit var store: Store
    /**
     * Only shown when sub is null; switching tabs does not clear sub, so a tab change made from a
     * sub-page appears once sub returns to null.
     */
    private var tab by mutableStateOf(Tab.LOG)
    /**
     * null means the tab home is visible; any other value replaces the whole content area and
     * hides the bottom tabs.
     */
    private var sub by mutableStateOf<Sub?>(null)
    /**
     * Its value has no meaning in itself; it only needs to change. Screens take it as a parameter,
     * and watchedN is remembered on it, so incrementing it forces a reload after back navigation,
     * edits, tab switches and onResume.
     */
    private var refreshKey by mutableIntStateOf(0)
    /**
     * Plain Compose state that is not saved in the bundle, so the permission dialog stays hidden
     * only for the life of this activity instance.
     */
    private var permDismissed by mutableStateOf(false)

    /**
     * Order matters: the store must be set before applyTheme and before the content reads it, and
     * handleSuggest runs before setContent so the first frame can already be the Suggest page.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = (application as BeldevexApp).store
        // Draws content under the system bars; the Column below adds statusBarsPadding to keep its
        // content clear of the status bar.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        applyTheme(this, store)
        handleSuggest(intent)
        // 长时间使用提醒要发通知：安卓 13 起得先问
        if (android.os.Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1)

        // 自建返回栈：系统返回=退回上一层；到顶后先回「记录」主页，
        // 已在主页才关 app。
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Each case mirrors the onBack lambda of the matching screen below, and most also bump
            // refreshKey so the page being returned to reloads. Order matters where a type has
            // several cases, since the first matching branch wins.
            override fun handleOnBackPressed() {
                // Copied into a local val so the when branches can smart-cast it and read its
                // fields.
                val s = sub
                when {
                    // Always returns to the plain circle page, even when the moment was opened
                    // from CIRCLE_SEARCH.
                    s is Sub.CircleMoment -> { sub = Sub.CIRCLE; refreshKey++ }
                    // fromChat is checked first, so a poem page holding both returns to the chat;
                    // with neither set it falls through to the generic branch and goes home.
                    s is Sub.PoemDetail && s.fromChat != null -> {
                        sub = Sub.Chat(s.fromChat); refreshKey++
                    }
                    s is Sub.PoemDetail && s.fromAction != null -> {
                        sub = Sub.ActionDetail(s.fromAction); refreshKey++
                    }
                    // These pages all step back one level inside the action chain: WordStore to
                    // Wordbook, and the app picker, Wordbook and WordHow to ActionInfo, each
                    // keeping label and back.
                    s is Sub.ActionAppPick -> { sub = Sub.ActionInfo(s.label, s.back); refreshKey++ }
                    s is Sub.WordStore -> { sub = Sub.Wordbook(s.label, s.back); refreshKey++ }
                    s is Sub.Wordbook -> { sub = Sub.ActionInfo(s.label, s.back); refreshKey++ }
                    s is Sub.WordHow -> { sub = Sub.ActionInfo(s.label, s.back); refreshKey++ }
                    s is Sub.WordBatch -> { sub = s.back; refreshKey++ }
                    // ActionInfo always returns to its ActionDetail, and that detail page then
                    // returns to back.
                    s is Sub.ActionInfo -> { sub = Sub.ActionDetail(s.label, s.back); refreshKey++ }
                    // With back null this branch is skipped and the generic s != null branch goes
                    // home.
                    s is Sub.ActionDetail && s.back != null -> {
                        sub = s.back; refreshKey++
                    }
                    s is Sub.ChatInfo -> { sub = s.from; refreshKey++ }
                    s is Sub.Assistant -> { sub = s.back; refreshKey++ }
                    s is Sub.Skills -> { sub = s.back; refreshKey++ }
                    // Opens a fresh PoemDetail with no preselected title, as the screen's onBack
                    // does.
                    s is Sub.Chat && s.fromPoem -> { sub = Sub.PoemDetail(); refreshKey++ }
                    s is Sub.Chat && s.backToAction != null -> {
                        sub = Sub.ActionDetail(s.backToAction); refreshKey++
                    }
                    s is Sub.PICKER -> { sub = s.back; refreshKey++ }
                    // Example: opened from a chat via onOpenApp, back is that chat; opened from
                    // the watched list, back is null, so the list is rebuilt with the same
                    // fromSettings flag.
                    s is Sub.WatchedApp -> { sub = s.back ?: Sub.WATCHED(s.fromSettings); refreshKey++ }
                    // A list opened from Settings returns there; one opened from a tab returns
                    // home.
                    s is Sub.WATCHED -> { sub = if (s.fromSettings) Sub.SETTINGS else null; refreshKey++ }
                    s is Sub.Suggest -> { sub = null; refreshKey++ }
                    // A null label maps to a null sub, which means home.
                    s is Sub.NEW_ACTION -> { sub = s.label?.let { Sub.ActionInfo(it) }; refreshKey++ }
                    // Covers every other page, including PERSONAL, STATS, TAGS, QUIET, CIRCLE,
                    // SETTINGS, a Chat with neither flag set and an ActionDetail without back.
                    s != null -> { sub = null; refreshKey++ }
                    // The second back press on a non-LOG home switches to LOG, and only a back
                    // press on the LOG home finishes the activity.
                    tab != Tab.LOG -> { tab = Tab.LOG; refreshKey++ }
                    else -> finish()
                }
            }
        })

        // The whole lambda reads refreshKey, so every increment recomposes it and re-runs the
        // permission checks. That is how onResume's increment updates the dialog after the user
        // returns from a settings page.
        setContent {
            BeldevexTheme {
                val refresh = refreshKey
                // Counts distinct base packages, so two watched entries that map to the same
                // basePkg count once. The count is recomputed only when refresh changes.
                val watchedN = remember(refresh) { store.watched().map { InAppTargets.basePkg(it) }.distinct().size }
                // Not remembered: these three checks run on every composition of this lambda.
                val hasAccessibility = isAccessibilityOn()
                val hasOverlay = Settings.canDrawOverlays(this)
                val hasUsage = hasUsageAccess()
                // 要跳到系统设置才能开的权限；有没开的就弹层提醒。
                val permIssues = buildList {
                    if (!hasAccessibility) add(PermIssue("无障碍服务", "不给就检测不到你打开了哪个 app，等于没在拦", ::openAccessibilitySettings))
                    if (!hasOverlay) add(PermIssue("悬浮窗", "安卓 10 以上没有它，拦截页盖不到别的 app 上", ::openOverlaySettings))
                    if (!hasUsage) add(PermIssue("使用情况", "不给就拿不到真实停留时长，对账只能靠估", ::openUsageSettings))
                }
                Column(
                    Modifier
                        .fillMaxSize()
                        .background(Palette.bg)
                        .statusBarsPadding(),
                ) {
                    // weight(1f) lets the page area take all height left over after BottomTabs.
                    Box(Modifier.weight(1f)) {
                        // Exactly one page is shown: a sub-page when sub is set, otherwise the
                        // current tab's root screen.
                        when (val s = sub) {
                            is Sub.ChatInfo -> {
                                app.beldevex.log.ChatInfoScreen(
                                    store, s.chat, refresh,
                                    onBack = { sub = s.from; refreshKey++ },
                                    onChanged = { refreshKey++ },
                                    onSkills = { sub = Sub.Skills(s) },
                                )
                            }
                            is Sub.WordBatch -> {
                                WordBatchScreen(s.card, onBack = { sub = s.back; refreshKey++ })
                            }
                            is Sub.Assistant -> {
                                app.beldevex.log.AssistantScreen(
                                    store, refresh,
                                    onBack = { sub = s.back; refreshKey++ },
                                    onSettings = { sub = Sub.SETTINGS },
                                    onSkills = { sub = Sub.Skills(s) },
                                    onChanged = { refreshKey++ },
                                )
                            }
                            is Sub.Skills -> {
                                app.beldevex.log.SkillScreen(
                                    store, refresh,
                                    onBack = { sub = s.back; refreshKey++ },
                                    onChanged = { refreshKey++ },
                                )
                            }
                            is Sub.Chat -> {
                                // onInfo and onOpenApp both special-case the assistant chat by key
                                // and open the Assistant page instead of chat info or a watched
                                // app.
                                app.beldevex.log.ChatDetailScreen(
                                    store, s.chat, refresh,
                                    onBack = {
                                        sub = when {
                                            s.fromPoem -> Sub.PoemDetail()
                                            s.backToAction != null -> Sub.ActionDetail(s.backToAction)
                                            else -> null
                                        }; refreshKey++
                                    },
                                    onChanged = { refreshKey++ },
                                    onOpenTitle = { title -> sub = Sub.PoemDetail(title, fromChat = s.chat) },
                                    onWordBatch = { card -> sub = Sub.WordBatch(card, s) },
                                    onInfo = { sub = if (s.chat.key == app.beldevex.log.Chats.ASSISTANT_KEY) Sub.Assistant(s) else Sub.ChatInfo(s.chat, s) },
                                    onOpenApp = {
                                        val pkg = s.chat.pkg
                                        sub = when {
                                            s.chat.key == app.beldevex.log.Chats.ASSISTANT_KEY -> Sub.Assistant(s)
                                            // Uses the base package so the page matches the
                                            // deduplicated entry that watchedN counts; a chat with
                                            // no package falls back to the action page named by
                                            // its title.
                                            pkg != null -> Sub.WatchedApp(InAppTargets.basePkg(pkg), back = s)
                                            else -> Sub.ActionDetail(s.chat.title, back = s)
                                        }
                                    },
                                )
                            }
                            Sub.PERSONAL -> {
                                PersonalInfoScreen(
                                    store, refresh,
                                    onBack = { sub = null; refreshKey++ },
                                    onChanged = { refreshKey++ },
                                )
                            }
                            Sub.SETTINGS -> {
                                // Opening the watched list with fromSettings true makes its back
                                // go to SETTINGS. onSetTheme stores the mode before applyTheme
                                // reads it from the store, then bumps refreshKey.
                                SettingsScreen(
                                    store, refresh,
                                    onBack = { sub = null; refreshKey++ },
                                    accessibility = hasAccessibility,
                                    overlay = hasOverlay,
                                    usage = hasUsage,
                                    onWatched = { sub = Sub.WATCHED(true) },
                                    onOpenAccessibility = ::openAccessibilitySettings,
                                    onOpenOverlay = ::openOverlaySettings,
                                    onOpenUsage = ::openUsageSettings,
                                    onChanged = { refreshKey++ },
                                    onSetTheme = { m ->
                                        store.themeMode = m
                                        applyTheme(this@MainActivity, store)
                                        refreshKey++
                                    },
                                )
                            }
                            Sub.STATS -> {
                                StatsScreen(
                                    store, refresh, title = "数据统计",
                                    onBack = { sub = null; refreshKey++ },
                                )
                            }
                            is Sub.WATCHED -> {
                                WatchedAppsScreen(
                                    store, refresh,
                                    onBack = { sub = if (s.fromSettings) Sub.SETTINGS else null; refreshKey++ },
                                    onAdd = { sub = Sub.PICKER(Sub.WATCHED(s.fromSettings)) },
                                    onPick = { pkg -> sub = Sub.WatchedApp(pkg, s.fromSettings) },
                                )
                            }
                            is Sub.WatchedApp -> {
                                // Removing the app leaves by the same route as back, since its
                                // detail page no longer applies.
                                WatchedAppDetailScreen(
                                    store, refresh, s.pkg,
                                    onBack = { sub = s.back ?: Sub.WATCHED(s.fromSettings); refreshKey++ },
                                    onRemoved = { sub = s.back ?: Sub.WATCHED(s.fromSettings); refreshKey++ },
                                )
                            }
                            is Sub.PICKER -> {
                                AppPickerScreen(
                                    store, refresh, s.quiet,
                                    onBack = { sub = s.back; refreshKey++ },
                                    onOpenAccessibility = ::openAccessibilitySettings,
                                )
                            }
                            // The picker in quiet mode returns to QUIET rather than to the watched
                            // list.
                            Sub.QUIET -> QuietAppsScreen(
                                store, refresh,
                                onBack = { sub = null; refreshKey++ },
                                onAdd = { sub = Sub.PICKER(Sub.QUIET, quiet = true) },
                            )
                            is Sub.PoemDetail -> {
                                // onBack returns to the source chat or action, or home when both
                                // are null. onOpenPoem only refreshes when opened from a chat;
                                // otherwise it builds a fresh Chat with fromPoem = true, so
                                // leaving that chat comes back here.
                                PoemScreen(
                                    store, refresh, preselected = s.title,
                                    onBack = {
                                        sub = s.fromChat?.let { Sub.Chat(it) }
                                            ?: s.fromAction?.let { Sub.ActionDetail(it) }
                                        refreshKey++
                                    },
                                    onOpenPoem = { if (s.fromChat != null) refreshKey++
                                        else { sub = Sub.Chat(app.beldevex.log.Chat("act:学古诗", "学古诗", null, System.currentTimeMillis(), 0, ""), fromPoem = true); refreshKey++ } },
                                )
                            }
                            Sub.TAGS -> {
                                TagsScreen(
                                    store, refresh,
                                    onBack = { sub = null; refreshKey++ },
                                )
                            }
                            // The two entries differ only in openSearch; a moment opened from
                            // either one returns to CIRCLE.
                            Sub.CIRCLE -> {
                                CircleScreen(
                                    store, refresh,
                                    onOpenMoment = { sub = Sub.CircleMoment(it) },
                                    onBack = { sub = null; refreshKey++ },
                                )
                            }
                            Sub.CIRCLE_SEARCH -> {
                                CircleScreen(
                                    store, refresh,
                                    onOpenMoment = { sub = Sub.CircleMoment(it) },
                                    onBack = { sub = null; refreshKey++ },
                                    openSearch = true,
                                )
                            }
                            is Sub.CircleMoment -> {
                                CircleDetailScreen(
                                    store, s.moment, refresh,
                                    onBack = { sub = Sub.CIRCLE; refreshKey++ },
                                )
                            }
                            is Sub.NEW_ACTION -> {
                                // Saving always clears the sub-page and switches to the DO tab,
                                // whatever page opened the editor.
                                ScriptEditorScreen(
                                    store, refresh, label = s.label,
                                    onBack = { sub = s.label?.let { Sub.ActionInfo(it) }; refreshKey++ },
                                    onSaved = { sub = null; tab = Tab.DO; refreshKey++ },
                                )
                            }
                            is Sub.ActionDetail -> {
                                // onOpenChat navigates only when actChat finds a chat for this
                                // label; otherwise the tap does nothing. The chat gets
                                // backToAction but not this page's back, so returning from it
                                // loses the original back.
                                ActionDetailScreen(
                                    store, refresh, label = s.label,
                                    onBack = { sub = s.back; refreshKey++ },
                                    onRoute = { openActionDetail(this, this@MainActivity, s) },
                                    onOpenPoem = { sub = Sub.PoemDetail(fromAction = s.label) },
                                    onOpenChat = {
                                        app.beldevex.log.Chats.actChat(store, s.label)?.let { c ->
                                            sub = Sub.Chat(c, backToAction = s.label)
                                        }
                                    },
                                    onInfo = { sub = Sub.ActionInfo(s.label, s.back) },
                                )
                            }
                            is Sub.ActionInfo -> {
                                // onBack steps back to the detail page, while onDetailBack skips
                                // it and goes straight to back.
                                ActionInfoScreen(
                                    store, refresh, s.label,
                                    onBack = { sub = Sub.ActionDetail(s.label, s.back); refreshKey++ },
                                    onAppPick = { sub = Sub.ActionAppPick(s.label, s.back) },
                                    onWordbook = { sub = Sub.Wordbook(s.label, s.back) },
                                    onWordHow = { sub = Sub.WordHow(s.label, s.back) },
                                    onNew = { sub = Sub.NEW_ACTION(s.label) },
                                    onDetailBack = { sub = s.back; refreshKey++ },
                                )
                            }
                            is Sub.Wordbook -> {
                                // The Word* screens receive no label; label and back only travel
                                // in the Sub values, so the way back rebuilds the correct pages.
                                WordbookScreen(
                                    store, refresh, onBack = { sub = Sub.ActionInfo(s.label, s.back); refreshKey++ },
                                    onStore = { sub = Sub.WordStore(s.label, s.back) }, onChanged = { refreshKey++ },
                                )
                            }
                            is Sub.WordHow -> {
                                WordHowScreen(
                                    store, refresh, onBack = { sub = Sub.ActionInfo(s.label, s.back); refreshKey++ },
                                    onChanged = { refreshKey++ },
                                )
                            }
                            is Sub.WordStore -> {
                                WordbankScreen(
                                    store, refresh, onBack = { sub = Sub.Wordbook(s.label, s.back); refreshKey++ },
                                    onChanged = { refreshKey++ },
                                )
                            }
                            is Sub.ActionAppPick -> {
                                ActionAppPickerScreen(
                                    store, refresh, label = s.label,
                                    onBack = { sub = Sub.ActionInfo(s.label, s.back); refreshKey++ },
                                )
                            }
                            is Sub.Suggest -> {
                                // Both callbacks clear the Suggest page; onLog also selects the
                                // LOG tab.
                                SuggestScreen(
                                    store, s.pkg, s.minutes,
                                    onBack = { sub = null; refreshKey++ },
                                    onLog = { sub = null; tab = Tab.LOG; refreshKey++ },
                                )
                            }
                            // The tab root screens are not given an onBack; leaving them is
                            // handled only by the system back handler.
                            null -> when (tab) {
                                Tab.LOG -> ChatListScreen(
                                    store, refresh,
                                    onOpen = { sub = Sub.Chat(it) },
                                    onWatched = { sub = Sub.WATCHED() },
                                    onDo = { tab = Tab.DO; refreshKey++ },
                                )
                                Tab.DO -> ContactsScreen(
                                    store, refresh,
                                    onWatched = { sub = Sub.WATCHED() },
                                    onTags = { sub = Sub.TAGS },
                                    onQuiet = { sub = Sub.QUIET },
                                    onOpen = { sub = Sub.ActionDetail(it) },
                                    onNew = { sub = Sub.NEW_ACTION() },
                                    onAssistant = { sub = Sub.Chat(app.beldevex.log.Chats.assistantChat(store)) },
                                )
                                Tab.DISCOVER -> DiscoverScreen(
                                    store, refresh,
                                    onCircle = { sub = Sub.CIRCLE },
                                    onCircleSearch = { sub = Sub.CIRCLE_SEARCH },
                                    onWatched = { sub = Sub.WATCHED() },
                                    onDo = { tab = Tab.DO; refreshKey++ },
                                )
                                // Passes the count only; the dialog itself stays at the end of the
                                // content.
                                Tab.ME -> ProfileScreen(
                                    store, refresh, watchedN,
                                    permIssues = permIssues.size,
                                    onStats = { sub = Sub.STATS },
                                    onSettings = { sub = Sub.SETTINGS },
                                    onPersonal = { sub = Sub.PERSONAL },
                                    onMood = { openChatOrAction(this, this@MainActivity, this@MainActivity) },
                                )
                            }
                        }
                    }
                    // The tab bar is hidden on every sub-page.
                    if (sub == null) {
                        BottomTabs(Tab.entries.map { TabSpec(it.label, it.icon) }, tab.ordinal) { idx ->
                            val t = Tab.entries[idx]
                            // Tapping the selected tab again neither changes state nor triggers a
                            // refresh.
                            if (t != tab) { tab = t; refreshKey++ }
                        }
                    }
                }
                // Drawn after the Column so it sits above the pages. It reappears after dismissal
                // only if this activity instance is recreated.
                if (!permDismissed && permIssues.isNotEmpty()) {
                    PermissionDialog(permIssues) { permDismissed = true }
                }
            }
        }
    }

    /** intent 带 suggest_pkg 时打开建议页 */
    private fun handleSuggest(intent: Intent?) {
        // Returns early without a suggest package, so ordinary launches leave sub as it is.
        val pkg = intent?.getStringExtra(EXTRA_SUGGEST) ?: return
        val minutes = intent.getIntExtra(EXTRA_SUGGEST_MIN, 0)
        // 消费掉，同一个 intent 不再重复弹建议页
        intent.removeExtra(EXTRA_SUGGEST); intent.removeExtra(EXTRA_SUGGEST_MIN)
        // Replaces any open sub-page, including one the user is on when a new intent arrives.
        sub = Sub.Suggest(pkg, minutes)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later getIntent calls see it, then processes it the same way
        // onCreate does.
        setIntent(intent)
        handleSuggest(intent)
    }

    /** 行为详情页：打开该行为的 ActionActivity */
    private fun openActionDetail(boxScope: androidx.compose.foundation.layout.BoxScope, a: MainActivity, s: Sub) {
        // The cast assumes the caller passes a Sub.ActionDetail; runCatching also absorbs a failed
        // cast or a failed startActivity, and the tap then does nothing.
        runCatching {
            a.startActivity(app.beldevex.alt.ActionActivity.intent(a, (s as Sub.ActionDetail).label))
        }
    }

    /**
     * An existing chat opens inside this activity; otherwise the action opens in ActionActivity,
     * and any launch failure is swallowed.
     */
    private fun openChatOrAction(boxScope: androidx.compose.foundation.layout.BoxScope, a: MainActivity, ctx: MainActivity) {
        // 「记录此刻心情」已有对话就直接打开，没有则打开该行为页
        val chat = app.beldevex.log.Chats.actChat(a.store, "记录此刻心情")
        if (chat != null) a.sub = Sub.Chat(chat)
        else runCatching { ctx.startActivity(app.beldevex.alt.ActionActivity.intent(ctx, "记录此刻心情")) }
    }

    // 自家界面在前台时不用悬浮条/通知报进度（见 Hud）
    override fun onStart() { super.onStart(); app.beldevex.data.Hud.selfVisible(true) }
    /**
     * Paired with onStart so Hud sees this app as visible exactly between start and stop.
     */
    override fun onStop() { super.onStop(); app.beldevex.data.Hud.selfVisible(false) }

    override fun onResume() {
        super.onResume()
        // Clears the pause set by openAccessibilitySettings once the user is back in the app.
        store.paused = false   // 恢复监控
        // Only the system-following mode is re-applied here, since the system theme may have
        // changed while the app was in the background.
        if (store.themeMode == "system") applyTheme(this, store)   // 跟随系统时重新应用主题
        // 有待打开的行为对话则跳到该对话页（消费掉）
        AppPending.actChat?.let { r -> AppPending.actChat = null; app.beldevex.log.Chats.actChat(store, r)?.let { sub = Sub.Chat(it) } }
        // Also re-runs the permission checks, because the content lambda reads refreshKey.
        refreshKey++   // 刷新各列表
    }

    private fun isAccessibilityOn(): Boolean {
        // A missing setting is treated as no service enabled.
        val enabled = android.provider.Settings.Secure.getString(contentResolver, android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
        val mine = "$packageName/${GateAccessibilityService::class.java.name}"
        // The setting is a colon-separated list of pkg/class component names. Example:
        // other/Svc:X, where X equals mine, splits into two entries and the second matches,
        // ignoring case.
        return enabled.split(':').any { it.equals(mine, true) }
    }

    /** 是否已授予「使用情况访问」 */
    private fun hasUsageAccess(): Boolean {
        val appOps = getSystemService(android.content.Context.APP_OPS_SERVICE) as android.app.AppOpsManager
        // Uses unsafeCheckOpNoThrow on Q and later and the deprecated checkOpNoThrow before that;
        // both check this app's own uid and package.
        val mode = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
            appOps.unsafeCheckOpNoThrow(android.app.AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), packageName)
        else @Suppress("DEPRECATION") appOps.checkOpNoThrow(android.app.AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), packageName)
        // Only MODE_ALLOWED counts, so a default or ignored mode reads as no access.
        return mode == android.app.AppOpsManager.MODE_ALLOWED
    }

    /* ---- 权限引导：打开系统设置页 ---- */
    fun openAccessibilitySettings() {
        // Only this settings page pauses monitoring; onResume clears the pause.
        store.paused = true   // 打开无障碍设置前暂停监控
        runCatching { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
    }
    // Settings 页一律包 runCatching：设备没有该页或禁止跳转时不崩溃
    fun openOverlaySettings() {
        runCatching {
            // The package: URI targets this app's own overlay-permission entry rather than the
            // general list.
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        }
    }
    fun openUsageSettings() {   // 使用情况访问
        // Unlike the overlay page, this opens the general usage-access list without naming a
        // package.
        runCatching { startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)) }
    }
}
