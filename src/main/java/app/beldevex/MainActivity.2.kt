package app.beldevex

import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.activity.ComponentActivity

import app.beldevex.circle.Moment
import app.beldevex.data.Store
import app.beldevex.service.GateAccessibilityService
import app.beldevex.ui.applyTheme

class MainActivity : ComponentActivity() {

    /* ----- 子页面 ----- */
    private sealed interface Sub {
        data class Chat(val chat: app.beldevex.log.Chat, val fromPoem: Boolean = false, val backToAction: String? = null) : Sub // 对话页
        data class Assistant(val back: Sub? = null) : Sub   // 助手页
        data class NEW_ACTION(val label: String? = null) : Sub   // 新建行为
        data class ActionAppPick(val label: String, val back: Sub? = null) : Sub   // 手动选择应用
        data class ActionDetail(val label: String, val back: Sub? = null) : Sub     // 行为详情
        data class ActionInfo(val label: String, val back: Sub? = null) : Sub    // 行为基础信息
        data class ChatInfo(val chat: app.beldevex.log.Chat, val from: Sub) : Sub  // 对话基础信息
        data object CIRCLE : Sub                                 // 情绪圈
        data object CIRCLE_SEARCH : Sub                          // 情绪圈检索
        data class CircleMoment(val moment: Moment) : Sub   // 某条情绪的详情
    }

    private lateinit var store: Store

    /** intent 带 suggest_pkg 时打开建议页 */
    private fun handleSuggest(intent: Intent?) {
        val pkg = intent?.getStringExtra("suggest_pkg") ?: return
        // Defaults to 0 when the extra is absent.
        val max = intent.getIntExtra("suggest_min", 0)
        // 消费掉，同一个 intent 不再重复弹建议页
        intent.removeExtra("suggest_pkg"); intent.removeExtra("suggest_min")
        sub = Sub.Suggest(pkg, max)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls see this intent instead of the launch intent.
        setIntent(intent)
        handleSuggest(intent)
    }

    /** 行为详情页：打开该行为的 ActionActivity */
    private fun openActionDetail(clampScope: androidx.compose.foundation.layout.BoxScope, a: MainActivity, s: Sub) {
        runCatching {
            // runCatching also absorbs a failed cast if s is not an ActionDetail.
            a.startActivity(app.beldevex.alt.ActionActivity.intent(a, (s as Sub.ActionDetail).label))
        }
    }

    private fun openChatOrAction(clampScope: androidx.compose.foundation.layout.BoxScope, a: MainActivity, ctx: MainActivity) {
        // 「记录此刻心情」已有对话就直接打开，没有则打开该行为页
        val s = a.store
        val chat = app.beldevex.log.Chats.actChat(s, "记录此刻心情")
        if (chat != null) a.sub = Sub.Chat(chat)
        else runCatching { ctx.startActivity(app.beldevex.alt.ActionActivity.intent(ctx, "记录此刻心情")) }
    }

    override fun onResume() {
        super.onResume()
        store.paused = false   // 恢复监控
        if (store.themeMode == "system") applyTheme(this, store)   // 跟随系统时重新应用主题
        // 有待打开的行为对话则跳到该对话页（消费掉）
        AppPending.actChat?.let { r -> AppPending.actChat = null; app.beldevex.log.Chats.actChat(store, r)?.let { sub = Sub.Chat(it) } }
        refreshKey++   // 刷新各列表
    }

    private fun isAccessibilityOn(): Boolean {
        val enabled = android.provider.Settings.Secure.getString(contentResolver, android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
        val mine = "$packageName/${GateAccessibilityService::class.java.name}"
        // The setting is a colon-separated list of enabled service components, compared
        // case-insensitively; a null setting means none are enabled.
        return enabled.split(':').any { it.equals(mine, true) }
    }

    /** 是否已授予「使用情况访问」 */
    private fun hasUsageAccess(): Boolean {
        val appOps = getSystemService(android.content.Context.APP_OPS_SERVICE) as android.app.AppOpsManager
        // From Q the check uses unsafeCheckOpNoThrow; older releases fall back to the deprecated
        // checkOpNoThrow.
        val mode = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
            appOps.unsafeCheckOpNoThrow(android.app.AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), packageName)
        else @Suppress("DEPRECATION") appOps.checkOpNoThrow(android.app.AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), packageName)
        // Only MODE_ALLOWED counts as granted, so MODE_DEFAULT or MODE_IGNORED both return false.
        return mode == android.app.AppOpsManager.MODE_ALLOWED
    }

    /* ---- 权限引导：打开系统设置页 ---- */
    fun openAccessibilitySettings() {
        // onResume sets paused back to false when the user returns from settings.
        store.paused = true   // 打开无障碍设置前暂停监控
        runCatching { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
    }
    // Settings 页一律包 runCatching：设备没有该页或禁止跳转时不崩溃
    fun openOverlaySettings() {
        runCatching {
            // The package URI opens this app's own overlay permission entry rather than the
            // general list.
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        }
    }
    fun openUsageSettings() {   // 使用情况访问
        runCatching { startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)) }
    }

    companion object
}
