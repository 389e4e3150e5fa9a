/*
 * Robolectric tests check Store against the real application: startup seeding and migrations, the
 * pass chain, today's counts, copied sets and quota storage, hidden names, and record export and
 * clearing. Robolectric builds a fresh application for each test, so the stored data holds only
 * what BeldevexApp's startup wrote before the test acts. Times are set one minute past the start
 * of today or yesterday, so they fall inside the intended day.
 */
package app.beldevex.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.beldevex.AppContextHolder
import app.beldevex.BeldevexApp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val app = ApplicationProvider.getApplicationContext<BeldevexApp>()
    private val store get() = app.store
    /**
     * dayStartOf(n) is the start of the day n days back; adding a minute keeps the time inside
     * that day.
     */
    private val today = store.dayStartOf(0) + 60_000
    private val yesterday = store.dayStartOf(1) + 60_000

    /** The app's own start: context holder, starters once, then the migrations over old data. */
    @Test fun startupSetsContextSeedsStartersOnceAndMigrates() {
        assertSame(app, AppContextHolder.ctx)
        assertTrue(store.startersSeeded())
        Starters.all.forEach { assertEquals(it.steps, store.scriptOf(it.label)?.steps) }
        assertEquals(Starters.all.map { it.label }, store.customActions().map { it.label })

        // What an older version left behind: a whole host watched, the assistant's chat under its
        // old key, the training action under its old name; and one starter the user deleted.
        store.removeCustomAction("破了之后")
        store.removeCustomAction("自控训练")
        store.addCustomAction(CustomAction("等十分钟", "专注"))
        store.logAlt("等十分钟", "", yesterday)
        store.setWatched(setOf("com.tencent.mm", "com.example.video"))
        store.addSay(Store.OLD_ASSISTANT_KEY, "早", yesterday)
        // Running onCreate again replays startup over this data; the starters are not added back
        // because startersSeeded is already set.
        app.onCreate()

        // The first watched package is replaced by InAppTargets.defaultsOf for it, while the other
        // package stays as it is.
        assertEquals(InAppTargets.defaultsOf("com.tencent.mm") + "com.example.video", store.watched())
        assertEquals(listOf("早"), store.says(Store.NEW_ASSISTANT_KEY).map { it.text })
        // 等十分钟 is renamed to 自控训练 in both the actions and the logs, and the deleted starter 破了之后
        // is not restored.
        assertEquals(listOf("自控训练"), store.customActions().map { it.label })
        assertEquals(listOf("自控训练"), store.altLogs().map { it.action })
        assertTrue(store.scriptOf("自控训练") != null && store.scriptOf("破了之后") == null)
    }

    @Test fun passesReplaceOrExpireAndChainToTheirRoot() {
        val p1 = store.issuePass("com.x", 1, null, "回消息", 5, today)
        store.addStay("com.x", 30_000)
        val p2 = store.issuePass("com.x", 2, null, "", 5, today + 6 * 60_000)   // p1 has expired
        val p3 = store.issuePass("com.x", 3, null, "", 5, today + 7 * 60_000)   // p2 still runs
        // Both later passes name p1 as their parent: a chained pass points at the root rather than
        // at the pass it replaced, so p3 skips p2.
        assertEquals(listOf(p1.id, p1.id), listOf(p2.parentId, p3.parentId))
        // Ids count up by one for each issued pass.
        assertEquals(p1.id + 2, p3.id)
        assertEquals("回消息", store.rootPurposeOf(p3))
        // Closing ends the running pass, p3, with the reason DONE and a stay of 45 000 ms.
        store.closePass("com.x", "DONE", 45_000)
        assertNull(store.activePass("com.x"))
        val h = store.history()
        assertEquals(listOf("EXPIRED", "REPLACED", "DONE"), h.map { it.endReason })
        // addStay gave p1 30 000 ms, and the replaced p2 records 0.
        assertEquals(listOf(30_000L, 0L, 45_000L), h.map { it.stayMs })
        assertEquals(listOf(null, p1.id, p1.id), h.map { it.parentId })
    }

    @Test fun todayCountsLeaveOutYesterdayAndOpenPassesWhereWritten() {
        store.issuePass("com.x", 1, null, "a", 5, yesterday); store.closePass("com.x", "DONE", 600_000)
        store.issuePass("com.x", 1, null, "b", 5, today); store.closePass("com.x", "DONE", 119_999)
        store.issuePass("com.x", 2, null, "c", 10, today + 1)
        store.addAbandon("com.y", 1, today, "", "SURRENDER")
        store.addReject("com.y", "看看", "太短", today)
        store.addReject("com.y", "看看", "太短", yesterday)
        assertEquals(1, store.todayCountFor("com.x"))
        // 119 999 ms rounds down to 1 whole minute.
        assertEquals(1L, store.todayMinutesFor("com.x"))
        assertEquals(TodayStats(2, 1, 1, 15, 119_999L, 1), store.todayStats())
        assertEquals(2, store.todayPassCount())
        assertEquals(1, store.surrenderCountToday())
        // Purpose a was written yesterday and is not among the results.
        assertEquals(listOf("b", "c"), store.recentPurposes("com.x"))
    }

    @Test fun blocksCountTodayAndTheStreakEndsAtADayWithout() {
        store.addAbandon("com.y", 1, yesterday)
        // The streak ends at a day without blocks; today has none yet, so the streak is 0 even
        // though yesterday had a block.
        assertEquals(0 to 0, store.blocksToday() to store.blockStreak())
        store.addAbandon("com.y", 1, today); store.addAbandon("com.z", 1, today, "", "ALTERNATIVE")
        // Both of today's blocks count, the default reason and ALTERNATIVE alike; together with
        // yesterday's block, the streak spans 2 days.
        assertEquals(2 to 2, store.blocksToday() to store.blockStreak())
    }

    @Test fun watchedAndQuietSetsAreCopiesAndQuotaDefaultsAreNotStored() {
        val mine = mutableSetOf("com.a")
        // mine is changed after setWatched, and the returned set is added to, yet neither change
        // reaches the store.
        store.setWatched(mine); mine += "com.b"
        store.toggleWatched("com.c", true); store.watched().add("com.d")
        assertEquals(setOf("com.a", "com.c"), store.watched())
        store.toggleWatched("com.a", false)
        assertFalse(store.isWatched("com.a"))
        store.setQuietApps(setOf("com.q"))
        assertTrue(store.isQuiet("com.q") && !store.isQuiet("com.a"))

        store.setQuota("com.c", Store.AppQuota(30, 0, false))
        assertEquals(Store.AppQuota(30, 0, false), store.quota("com.c"))
        // Saving the default AppQuota removes the app's entry, so the stored JSON map is empty.
        store.setQuota("com.c", Store.AppQuota())
        val raw = app.getSharedPreferences("beldevex", Context.MODE_PRIVATE).getString("app_quota", "")
        assertEquals("{}", raw)
        assertTrue(store.quota("com.c").none)
    }

    @Test fun anActionHiddenUnderItsOldNameIsShownAgainByIt() {
        // 学一篇古诗 is stored under 学古诗, and unhiding by the old name clears that same entry.
        store.setActionHidden("学一篇古诗", true)
        assertEquals(setOf("学古诗"), store.hiddenActions())
        store.setActionHidden("学一篇古诗", false)
        assertEquals(emptySet<String>(), store.hiddenActions())
    }

    @Test fun recordsRoundTripThroughPrefsAndExportAndClearKeepsSettings() {
        store.setWatched(setOf("com.x"))
        // The text is trimmed, the quote is cut to 120 characters, blank steps are dropped, and a
        // say with only spaces is not stored.
        store.addSay("app:com.x", "  hi  ", today, ai = true, quote = "q".repeat(200), quoteMine = true,
            steps = listOf("search", " "), tokens = 7)
        store.addSay("app:com.x", "   ", today)
        store.logAlt("喝水", "一杯", today, recordingPath = "/v.m4a", recordingMs = 1500)
        store.issuePass("com.x", 1, null, "回消息", 5, today); store.closePass("com.x", "DONE")
        store.addBypass("com.x", 1, today)

        assertEquals(listOf(Say("app:com.x", "hi", today, ai = true, quote = "q".repeat(120), quoteMine = true,
            steps = listOf("search"), tokens = 7)), store.says())
        // The log keeps the recording path and its length in ms.
        assertEquals(listOf(AltLog("喝水", "一杯", today, "/v.m4a", 1500)), store.altLogs())
        val ex = JSONObject(store.exportJson())
        assertEquals("hi", ex.getJSONArray("say").getJSONObject(0).getString("text"))
        // In the export, the recording path is found under voice.
        assertEquals("/v.m4a", ex.getJSONArray("altLog").getJSONObject(0).getString("voice"))
        assertEquals(store.history().single(), PassRecord.fromJson(ex.getJSONArray("history").getJSONObject(0)))
        assertEquals(listOf(1, 1, "com.x"), listOf(ex.getJSONArray("bypass").length(),
            ex.getJSONArray("watched").length(), ex.getJSONArray("watched").getString(0)))

        store.clearRecords()
        assertEquals(0, store.recordCount())
        assertTrue(store.says().isEmpty())
        assertEquals(setOf("com.x"), store.watched())
        // Watched settings survive clearRecords, and pass ids continue from before, so the next id
        // is 2.
        assertEquals(2L, store.issuePass("com.x", 1, null, "", 1, today).id)
    }
}
