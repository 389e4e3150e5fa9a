package app.beldevex

import androidx.activity.ComponentActivity
import app.beldevex.data.Store
import app.beldevex.data.WordCard
import app.beldevex.ui.WxIcon

class MainActivity : ComponentActivity() {
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var store: Store

    private enum class Tab(val label: String, val icon: WxIcon) {
        LOG("记录", WxIcon.LIST),
        DO("做什么", WxIcon.GRID),
        DISCOVER("发现", WxIcon.COMPASS),
        ME("我", WxIcon.ME),
    }

    /** A full-screen sub-page. */
    private sealed interface Sub {
        data object TAGS : Sub
        data object STATS : Sub
        data object PERSONAL : Sub
        data class WATCHED(val fromSettings: Boolean = false) : Sub
        data class Suggest(val pkg: String, val minutes: Int) : Sub
        /**
         * When set, back names the page to return to, so word pages can chain through one another.
         */
        data class WordHow(val label: String, val back: Sub? = null) : Sub
        data class WordStore(val label: String, val back: Sub? = null) : Sub
        data class Wordbook(val label: String, val back: Sub? = null) : Sub
        data class WordBatch(val card: WordCard, val back: Sub? = null) : Sub
        /**
         * Unlike the word pages, Skills must always be given a back page.
         */
        data class Skills(val back: Sub) : Sub
        /**
         * Without an explicit back, closing the picker returns to a WATCHED page with fromSettings
         * false.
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

}
