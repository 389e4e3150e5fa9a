package app.beldevex.data

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.beldevex.AppContextHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.coroutines.resume

/**
 * Headless one-shot WebView reader for pages that need JavaScript.
 * Loads the URL offscreen, scrolls to the bottom to trigger lazy content,
 * polls until the DOM text stops growing, then returns whatever text is
 * there. Gives up with the best text seen so far once the hard timeout is hit.
 */
object Headless {

    /**
     * Caps the poll chain: polls is post-incremented before the check, so up to 13 readings run
     * (at 500 ms, then every 700 ms, about 8.9 s) before the chain stops with the best text. That
     * fits inside the default 15 s hard timeout.
     */
    private const val HARD_MS = 15_000L
    private const val POLL_MS = 700L
    private const val STABLE = 2
    private const val MAX_POLLS = 12
    private const val MAX_CHARS = 20_000
    private const val MIN_CHARS = 300

    private const val FIRST_MS = 500L

    private const val UA =
        "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36"

    /**
     * Scrolls to the larger of the body and root scroll heights before reading text, so each poll
     * also nudges lazy loaders. Any script error or missing body yields an empty string.
     */
    private const val JS = """
        (function(){
          try {
            var h = Math.max(
              document.body ? document.body.scrollHeight : 0,
              document.documentElement ? document.documentElement.scrollHeight : 0
            );
            window.scrollTo(0, h);
            var b = document.body;
            if (!b) return '';
            return b.innerText || b.textContent || '';
          } catch (e) { return ''; }
        })()
    """

    /** Fetch the JS-rendered text of [url]. Returns "" on any failure. */
    suspend fun read(url: String, timeoutMs: Long = HARD_MS): String {
        // WebView must be created and driven on the main thread, so all work and state below live
        // there.
        return withContext(Dispatchers.Main) {
            val ctx = AppContextHolder.ctx ?: return@withContext ""
            if (!url.startsWith("http")) return@withContext ""
            suspendCancellableCoroutine<String> { cont ->
                val handler = Handler(Looper.getMainLooper())
                // These vars are touched only from main-looper callbacks, so they need no locking.
                // closed makes close idempotent and stops pending callbacks.
                var closed = false
                var best = ""
                var lastLen = -1
                var steady = 0
                var polls = 0
                var finishing = false

                val wv = WebView(ctx)
                // Gives the never-attached view a fixed phone-sized layout so the page has a real
                // viewport to render and scroll.
                wv.layoutParams = ViewGroup.LayoutParams(1080, 1920)
                wv.measure(
                    View.MeasureSpec.makeMeasureSpec(
                        1080, View.MeasureSpec.EXACTLY,
                    ),
                    View.MeasureSpec.makeMeasureSpec(
                        1920, View.MeasureSpec.EXACTLY,
                    ),
                )
                wv.layout(0, 0, 1080, 1920)

                fun close(result: String) {
                    if (closed) return
                    closed = true
                    handler.removeCallbacksAndMessages(null)
                    runCatching { wv.stopLoading() }
                    runCatching { wv.loadUrl("about:blank") }
                    runCatching { wv.destroy() }
                    // Skips resuming if the coroutine was already cancelled, and trims the result
                    // to MAX_CHARS.
                    if (cont.isActive) cont.resume(result.take(MAX_CHARS))
                }

                fun poll(delay: Long) {
                    if (closed) return
                    if (polls++ > MAX_POLLS) {
                        close(best)
                        return
                    }
                    handler.postDelayed({
                        if (closed) return@postDelayed
                        wv.evaluateJavascript(JS) { raw ->
                            if (closed) return@evaluateJavascript
                            // Stability needs readings of at least MIN_CHARS with the same length
                            // three times running. For example, 400, 400, 400 gives steady 0, 1, 2
                            // and closes with that text. A short or changing reading resets steady
                            // to 0.
                            val t = tidy(unquote(raw))
                            if (t.length > best.length) best = t
                            if (t.length >= MIN_CHARS && t.length == lastLen) {
                                steady++
                            } else {
                                steady = 0
                            }
                            lastLen = t.length
                            // The stable path returns the current text t, not best; the cap and
                            // timeout paths return best.
                            if (steady >= STABLE) close(t) else poll(POLL_MS)
                        }
                    }, delay)
                }

                // The cancellation handler may run off the main thread, so cleanup is posted to
                // the handler. Setting closed there stops any queued poll or timeout from acting.
                cont.invokeOnCancellation {
                    handler.post {
                        if (!closed) {
                            closed = true
                            runCatching { wv.stopLoading() }
                            runCatching { wv.destroy() }
                        }
                    }
                }

                runCatching {
                    wv.settings.apply {
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        loadsImagesAutomatically = false
                        blockNetworkImage = true
                        userAgentString = UA
                    }
                    wv.webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView, u: String) {
                            // onPageFinished can fire more than once for a load; finishing ensures
                            // only the first starts the poll chain.
                            if (closed || finishing) return
                            finishing = true
                            poll(FIRST_MS)
                        }

                        override fun onReceivedError(
                            view: WebView,
                            req: WebResourceRequest,
                            err: WebResourceError,
                        ) {
                            // Only a main-frame failure aborts with ""; subresource errors are
                            // ignored.
                            if (req.isForMainFrame) close("")
                        }
                    }
                    wv.loadUrl(url)
                    // The hard timeout is cleared by removeCallbacksAndMessages when close runs
                    // earlier.
                    handler.postDelayed({ close(best) }, timeoutMs)
                }.onFailure {
                    // Any exception while configuring or loading ends the call with "".
                    close("")
                }
            }
        }
    }

    /** Decode the JSON-quoted string evaluateJavascript returns. */
    internal fun unquote(raw: String?): String {
        if (raw == null || raw.isEmpty() || raw == "null") return ""
        val obj = runCatching {
            // Wrapping the raw value as a JSON object field lets JSONObject parse a bare quoted
            // string. For example, "a\nb" in quotes decodes to a real newline. A non-string
            // result, such as a number, falls through to "".
            JSONObject("{\"v\":$raw}")
        }.getOrNull() ?: return ""
        return (obj.opt("v") as? String) ?: ""
    }

    /** Drop blank lines and trim each line. */
    internal fun tidy(s: String): String =
        s.replace('\u00A0', ' ')
            .replace('\r', '\n')
            .lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .joinToString("\n")
}
