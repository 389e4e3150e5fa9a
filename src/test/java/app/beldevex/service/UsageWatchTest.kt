/*
 * Checks UsageWatch: it tracks which app is in the foreground and, on a tick, posts a reminder
 * when an unwatched app has been in use past 30 minutes. Times are passed in explicitly, so the
 * test steps through minutes without waiting. Tapping the reminder's content intent opens
 * MainActivity, where the app can be added to the watched set.
 */
package app.beldevex.service

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.beldevex.BeldevexApp
import app.beldevex.installApp
import app.beldevex.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UsageWatchTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<BeldevexApp>()
    private val store = app.store

    private fun install(pkg: String, label: String) = installApp(app, pkg, label)

    @Test fun longUseOfUnwatchedAppPostsReminderWhoseTapAddsIt() {
        install("com.example.reader", "Reader")
        install("com.example.quiet", "Quiet")
        store.setQuietApps(setOf("com.example.quiet"))
        // Built with the app's own package and a home package, so going home can be treated apart
        // from other apps.
        val watch = UsageWatch(app, store, app.packageName, "com.example.home") { null }
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val t0 = System.currentTimeMillis()

        // A quiet app is never reminded about.
        watch.onForeground("com.example.quiet", t0 - 50 * 60_000L)
        watch.tick(t0 - 10 * 60_000L)
        // Going home and coming back within the grace keeps the session; the threshold is 30 min.
        watch.onForeground("com.example.reader", t0)
        watch.onForeground("com.example.home", t0 + 10 * 60_000L)
        watch.onForeground("com.example.reader", t0 + 12 * 60_000L)
        watch.tick(t0 + 29 * 60_000L)
        assertEquals(0, nm.allNotifications.size)
        // At +31 min the session from t0 is 31 minutes, past the 30-minute threshold, so one
        // reminder is posted with that count.
        watch.tick(t0 + 31 * 60_000L)
        val n = nm.allNotifications.single()
        assertEquals("Reader 连着用了 31 分钟", n.extras.getString(Notification.EXTRA_TITLE))

        // Launches MainActivity with the intent saved in the notification's content intent, as a
        // tap would.
        ActivityScenario.launch<MainActivity>(shadowOf(n.contentIntent).savedIntent).use {
            compose.onNodeWithText("刚才连着用了 31 分钟").assertExists()
            compose.onNodeWithText("加进拦截名单").performClick()
            assertTrue(store.isWatched("com.example.reader"))
        }
    }
}
