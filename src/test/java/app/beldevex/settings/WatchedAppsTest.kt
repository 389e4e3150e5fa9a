/*
 * Drives the watched-app screens against the app's store and checks what each tap writes back.
 * Each test installs packages, seeds store.watched() where needed, shows one screen, clicks by
 * visible text, then asserts on the store and the callbacks. Choosing the host wx stores its two
 * page keys, "$wx#finder" and "$wx#mp", not the package itself.
 */
package app.beldevex.settings

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import app.beldevex.BeldevexApp
import app.beldevex.installApp
import app.beldevex.gate.GateKeeper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WatchedAppsTest {
    @get:Rule val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<BeldevexApp>()
    private val store = app.store
    private val wx = "com.tencent.mm"

    private fun install(pkg: String, label: String) = installApp(app, pkg, label)

    /**
     * Fails after 5 s if no node shows the text; it is called before the first click.
     */
    private fun waitFor(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun pickerAddsAppsAndAHostsDefaultPages() {
        install("com.example.video", "Video"); install(wx, "微信")
        var back = false
        compose.setContent { AppPickerScreen(store, 0, false, onBack = { back = true }, onOpenAccessibility = {}) }
        waitFor("Video")
        compose.onNodeWithText("没看到想拦的应用？去系统设置检查权限").assertExists()
        compose.onNodeWithText("Video").performClick()
        compose.onNodeWithText("微信").performClick()
        // The confirm label counts the selection: Video plus 微信 gives 添加 2 个.
        compose.onNodeWithText("添加 2 个").performClick()
        // The host turns into its page keys; an ordinary package is stored as is.
        assertEquals(setOf("com.example.video", "$wx#finder", "$wx#mp"), store.watched())
        assertTrue(back)
    }

    @Test fun listShowsPagesAndRemovesAnApp() {
        install("com.example.video", "Video"); install(wx, "微信")
        store.setWatched(setOf("com.example.video", "$wx#finder", "$wx#mp"))
        var opened = ""
        compose.setContent { WatchedAppsScreen(store, 0, onBack = {}, onAdd = {}, onPick = { opened = it }) }
        waitFor("Video")
        // A host's pages share one row, and tapping it hands onPick the bare package, not a page
        // key.
        compose.onNodeWithText("微信视频号、微信公众号").performClick()
        assertEquals(wx, opened)
        // 移除 opens selection mode; the counted button confirms, removing only Video.
        compose.onNodeWithText("移除").performClick()
        compose.onNodeWithText("Video").performClick()
        compose.onNodeWithText("移除 1 个").performClick()
        assertEquals(setOf("$wx#finder", "$wx#mp"), store.watched())
    }

    @Test fun hostDetailShowsUseAndItsQuotaAppliesToItsPages() {
        install(wx, "微信")
        store.setWatched(setOf("$wx#finder", "$wx#mp"))
        // Half an hour spent in 视频号 today.
        val now = System.currentTimeMillis()
        // Logs 30 minutes against the finder page, which the header below counts for today and for
        // the week.
        store.issuePass("$wx#finder", 1, null, "看一下", 30, now)
        store.addStay("$wx#finder", 30 * 60_000L)
        store.closePass("$wx#finder", "EXPIRED")
        var removed = false
        compose.setContent { WatchedAppDetailScreen(store, 0, wx, onBack = {}, onRemoved = { removed = true }) }
        compose.onNodeWithText("今天已用 30 分钟 · 本周 30 分钟").performScrollTo()

        compose.onNodeWithText("微信公众号").performScrollTo().performClick()
        // Unchecking a page drops only that page's key.
        assertEquals(setOf("$wx#finder"), store.watched())
        compose.onNodeWithText("日额度").performScrollTo().performClick()
        compose.onNodeWithText("1 小时").performClick()
        // The quota is stored under the host, not under a page.
        assertEquals(60, store.quota(wx).dayMin)

        // Within the quota, opening 视频号 lets the user in without a gate for what is left.
        var intercepted = false
        // 60 minutes allowed minus 30 used leaves 30, so the page opens on a pass, without the
        // gate.
        GateKeeper(store, app.packageName, { _, _, _ -> intercepted = true }).onForeground("$wx#finder", now + 1_000)
        assertFalse(intercepted)
        val pass = store.activePass("$wx#finder")!!
        assertEquals("额度内免监督", pass.purposeText)
        assertEquals(30, pass.declaredMinutes)

        // Removing the app clears both page keys and fires onRemoved.
        compose.onNodeWithText("移除这个应用").performScrollTo().performClick()
        compose.onNodeWithText("移除").performClick()
        assertTrue(store.watched().isEmpty())
        assertTrue(removed)
    }
}
