/*
 * Runs an in-app browser screen that hosts one WebView inside a Compose layout with a title bar,
 * an overflow menu and a thin load-progress strip. Callers go through open, which passes the
 * address as an intent extra. onCreate rejects anything not starting with "http", keeps the
 * address as entry and installs a back handler. The AndroidView factory creates the WebView,
 * configures it in setup and loads entry; its clients then write current, pageTitle and loadPct,
 * which are Compose state, so the bar, menu and strip recompose. onDestroy clears the shared web
 * reference and tears the view down.
 */
package app.beldevex.web

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.runtime.Composable
import androidx.core.view.WindowCompat
import app.beldevex.BeldevexApp
import app.beldevex.data.Store
import app.beldevex.ui.Palette
import app.beldevex.ui.PageBar
import app.beldevex.ui.WxIcon
import app.beldevex.ui.WxIconView
import app.beldevex.ui.applyTheme

/**
 * 应用内「公众号 / 文章」浏览器：
 * 微信风顶栏（标题 + 返回 + ⋯）+ 顶部读条，WebView 打开
 * 公众号文章及任意外链；系统返回键逐级回退网页，根部才关闭。
 */
class BrowserActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // store is lateinit, so it must be assigned before applyTheme or anything else reads it.
        store = (application as BeldevexApp).store
        WindowCompat.setDecorFitsSystemWindows(window, false)
        applyTheme(this, store)
        val url = intent?.getStringExtra(EXTRA_URL).orEmpty()
        // A missing extra becomes an empty string, which fails the prefix check, so the activity
        // finishes without ever setting content; the same check also lets "https" through.
        if (!url.startsWith("http")) { finish(); return }
        entry = url
        current = url
        pageTitle = hostOf(url)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val w = web
                // web is still null before the AndroidView factory runs, so back then just
                // finishes; otherwise it walks WebView history and only closes at the root.
                if (w != null && w.canGoBack()) w.goBack() else finish()
            }
        })
        setContent { Screen() }
    }

    private fun setup(w: WebView) {
        w.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            // With multiple windows off, links that ask for a new window load in this same view.
            setSupportMultipleWindows(false)
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            cacheMode = WebSettings.LOAD_DEFAULT
            // Removes the "; wv" marker from the default user agent before any page is requested.
            userAgentString = userAgentString.replace("; wv", "")
        }
        w.setBackgroundColor(android.graphics.Color.WHITE)
        w.webChromeClient = object : WebChromeClient() {
            // p runs from 0 to 100 and drives the strip drawn in Screen.
            override fun onProgressChanged(v: WebView?, p: Int) { loadPct = p }
        }
        w.webViewClient = object : WebViewClient() {
            override fun onPageStarted(v: WebView?, url: String?, fav: Bitmap?) {
                // current is updated as soon as a navigation starts, so the menu actions act on
                // the page being loaded.
                if (!url.isNullOrBlank()) current = url
            }
            override fun onPageFinished(v: WebView?, url: String?) {
                loadPct = 100
                // Falls back to the host when the document has an empty or missing title.
                if (!url.isNullOrBlank()) { current = url; pageTitle = v?.title?.takeIf { it.isNotBlank() } ?: hostOf(url) }
            }
            override fun shouldOverrideUrlLoading(view: WebView?, req: WebResourceRequest?): Boolean {
                val uri = req?.url ?: return false
                // Non-web schemes are handed to the system; runCatching drops the error when no
                // app can handle them, and returning true stops the WebView from loading them
                // itself. http and https return false, so they load in place.
                if (uri.scheme != "http" && uri.scheme != "https") {
                    runCatching { startActivity(Intent(Intent.ACTION_VIEW, uri)) }
                    return true
                }
                return false
            }
        }
    }

    override fun onDestroy() {
        val old = web
        // web is cleared first, so the back callback and the refresh item see null rather than a
        // view being destroyed.
        web = null
        old?.let {                   // 释放 WebView
            // The order is stop, blank, detach from the parent, then destroy; runCatching keeps a
            // failure from skipping super.onDestroy.
            runCatching {
                it.stopLoading()
                it.loadUrl("about:blank")
                (it.parent as? ViewGroup)?.removeView(it)
                it.destroy()
            }
        }
        super.onDestroy()
    }

    private lateinit var store: Store
    private var web: WebView? = null
    private var entry = ""
    private var current by mutableStateOf("")
    private var pageTitle by mutableStateOf("")
    private var loadPct by mutableIntStateOf(0)          // 1..99 时显示读条

    @Composable private fun Screen() {
        val bg = Palette.bg
        // remember keeps the flag across recompositions; every item closes it before acting.
        var menuOpen by remember { mutableStateOf(false) }
        Column(Modifier.fillMaxSize().background(bg)) {
            Column(Modifier.statusBarsPadding()) {
                PageBar(title = pageTitle, onBack = { finish() }) {
                    Box {                                                          // ⋯ 菜单
                        Box(Modifier.clickable { menuOpen = true }.padding(horizontal = 6.dp, vertical = 4.dp)) {
                            WxIconView(WxIcon.MORE, Palette.text, size = 22.dp)
                        }
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false },
                            offset = DpOffset(0.dp, 6.dp), shape = RoundedCornerShape(8.dp),
                            containerColor = Palette.surface, tonalElevation = 0.dp) {
                            MenuItem("在浏览器打开") {
                                menuOpen = false
                                // Opens the current address in an external app; the error raised
                                // when no app can handle it is ignored.
                                runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(current))) }
                            }
                            MenuItem("复制链接") {
                                menuOpen = false
                                getSystemService(ClipboardManager::class.java)
                                    ?.setPrimaryClip(ClipData.newPlainText("链接", current))
                            }
                            MenuItem("刷新") { menuOpen = false; web?.reload() }
                        }
                    }
                }
            }
            // The strip is hidden at 0 (before the first report) and at 100 (set again by
            // onPageFinished).
            if (loadPct in 1..99) {
                Box(Modifier.fillMaxWidth().height(2.dp)) {
                    // The width is a fraction of the full width, e.g. loadPct 40 fills 0.4 of it.
                    Box(Modifier.fillMaxWidth(loadPct / 100f).fillMaxHeight().background(Palette.accent))
                }
            }
            AndroidView(
                modifier = Modifier.fillMaxSize().navigationBarsPadding(),
                factory = { ctx ->
                    WebView(ctx).also { w ->
                        web = w
                        // The factory runs only when the AndroidView is created, so setup and the
                        // load of entry happen once; recompositions caused by state changes reuse
                        // the same view.
                        setup(w)
                        w.loadUrl(entry)
                    }
                },
            )
        }
    }

    @Composable private fun MenuItem(label: String, onClick: () -> Unit) {
        DropdownMenuItem(text = { Text(label, color = Palette.text, fontSize = 15.sp) }, onClick = onClick)
    }

    companion object {
        private const val EXTRA_URL = "url"

        /** 从任意 Activity / Composable 上下文打开站内浏览器。 */
        fun open(ctx: Context, url: String) {
            // This is the same prefix check as onCreate; other strings are dropped silently.
            if (!url.startsWith("http")) return
            val intent = Intent(ctx, BrowserActivity::class.java).putExtra(EXTRA_URL, url)
            // Starting an activity from a context that is not an activity, such as the
            // application, needs FLAG_ACTIVITY_NEW_TASK.
            if (ctx !is ComponentActivity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            runCatching { ctx.startActivity(intent) }
        }

        private fun hostOf(url: String): String =
            runCatching { Uri.parse(url).host.orEmpty().removePrefix("www.") }.getOrDefault("")
                .ifEmpty { url }
    }
}
