package app.beldevex.alt

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import app.beldevex.AppPending
import app.beldevex.BeldevexApp
import app.beldevex.MainActivity
import app.beldevex.data.Recording
import app.beldevex.data.Store
import app.beldevex.data.WordBatch
import app.beldevex.data.WordCard
import app.beldevex.data.blockStreak
import app.beldevex.data.blocksToday
import app.beldevex.poem.Poem
import app.beldevex.poem.Poems
import app.beldevex.ui.BeldevexTheme
import app.beldevex.ui.applyTheme
import app.beldevex.ui.dayStartOfMillis
import app.beldevex.ui.fmtDayLabel
import app.beldevex.ui.fmtTime

/**
 * 代替动作独立页面：做完记一笔代替并离开，中途退出按放弃结账。
 */
class ActionActivity : ComponentActivity() {

    private lateinit var store: Store
    private var spec: AltSpec? = null
    private var round = 1
    private var pkg = ""
    private var label = ""
    private var standalone = false   // 练习舱入口：完成不结账、不闪屏，做完直接关闭
    private var finishing = false
    private val flash = mutableStateOf<Pair<Int, Int>?>(null)
    private val ui = Handler(Looper.getMainLooper())
    private var poem: Poem? = null
    private var batch: WordBatch? = null

    companion object {
        const val EXTRA_LABEL = "extra_label"
        const val EXTRA_PKG = "extra_pkg"
        const val EXTRA_ROUND = "extra_round"
        const val EXTRA_STANDALONE = "extra_standalone"

        /**
         * Always marks the run as standalone and sets no package or round, so pkg stays empty and
         * completion never settles.
         */
        fun intent(ctx: Context, label: String): Intent =
            Intent(ctx, ActionActivity::class.java).apply {
                putExtra(EXTRA_LABEL, label)
                putExtra(EXTRA_STANDALONE, true)
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = (application as BeldevexApp).store
        label = intent.getStringExtra(EXTRA_LABEL) ?: ""
        pkg = intent.getStringExtra(EXTRA_PKG) ?: ""
        // Defaults to round 1 when the caller omits it.
        round = intent.getIntExtra(EXTRA_ROUND, 1)
        standalone = intent.getBooleanExtra(EXTRA_STANDALONE, false)
        // 解析当前动作（含自定义动作），解析不到就关闭
        val s = AltActions.resolve(label, store.customActions())
        // An unresolvable label closes the page before any content is set.
        if (s == null) { finish(); return }
        spec = s

        // 背诗按总次数轮换，其他动作按今天的次数
        val usedThisRound = if (s.kind == AltKind.POEM) store.altCountAll(s.label) else store.altCountToday(s.label)
        val bestSec = if (s.kind == AltKind.SCHULTE) bestSchulteSec(store, s.label) else null
        // Rotates by lifetime count: with 5 poems and 7 past recitations this picks index 2.
        if (s.kind == AltKind.POEM) poem = Poems.all[usedThisRound % Poems.all.size]
        // 背词本：进页时一次性抽好这一批，抽空时给出说明
        if (s.kind == AltKind.WORDS) batch = store.wordBatch()
        // Empty unless this is a word batch that came back empty; nextDue > 0 means a later review
        // exists, otherwise the book is finished.
        val wordsEmptyNote = batch?.let {
            if (it.isEmpty) {
                val ns = store.wordStats()
                if (ns.nextDue > 0) "这一轮都背完了，下次复习 " +
                        fmtDayLabel(dayStartOfMillis(ns.nextDue)) + " " + fmtTime(ns.nextDue)
                else "这本已经背完了"
            } else ""
        } ?: ""

        WindowCompat.setDecorFitsSystemWindows(window, false)
        applyTheme(this, store)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { quit() }
        })
        setContent {
            BeldevexTheme {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    // A script bound to the action replaces the standard action screen.
                    val sc = store.scriptOf(s.label)
                    if (sc != null) {
                        ScriptRunScreen(store, sc, { note -> finishWith(note) }, { quit() })
                    } else {
                        ActionScreen(
                            spec = s, usedThisRound = usedThisRound, poem = poem,
                            selfDriven = standalone, linkedApp = store.actionApp(s.label),
                            batch = batch, wordsEmptyNote = wordsEmptyNote,
                            bestSchulteSec = bestSec,
                            onDone = { note -> finishWith(note) },
                            onPoemRecorded = { rec -> finishPoem(rec) },
                            onAbandon = { quit() },
                        )
                    }
                    // Drawn after the screen inside the Box so it overlays it.
                    flash.value?.let { (n, streak) -> BlockedFlash(n, streak) }
                }
            }
        }
    }

    /** 完成：记一笔代替；非练习舱时结账，今天有拦截就先闪一下再离开 */
    private fun finishWith(note: String) {
        // Set before any side effect so a second completion or a back press during the 1100 ms
        // flash cannot log or settle again.
        if (finishing) return
        val s = spec ?: return
        finishing = true
        // One timestamp shared by the alt log, the word card and the settlement so the records
        // line up.
        val now = System.currentTimeMillis()
        // 背词本完成：记为卡片
        if (s.kind == AltKind.WORDS)
            batch?.let { b -> store.finishWords(b); store.putWordCard(WordCard(now, b.book.name, b.label, b.items.map { it.word })) }
        // 背诗记诗名
        val logNote = if (s.kind == AltKind.POEM) poem?.title ?: "" else note
        store.logAlt(s.label, logNote, now)
        if (standalone) {
            leave(s)
        } else {
            settleAlternative(now, s.label)
            val n = blocksToday(store)
            // No blocks today means no flash, so leave at once.
            if (n <= 0) { leave(s); return }
            flash.value = n to blockStreak(store)
            // Delayed leave keeps the flash visible; finishing stays true so quit() is ignored
            // meanwhile.
            ui.postDelayed({ leave(s) }, 1100)
        }
    }

    /**
     * 离开去处：先看这条代替有没有联动 APP，有就直接打开；没有的话：
     * · 练习舱 → 直接关闭
     * · NOTE → 回到聊天
     * · 其他 → 回桌面
     */
    private fun leave(s: AltSpec) {
        // A linked app wins over every other destination, practice-cabin runs included.
        if (openLinkedApp(s.label)) { finish(); return }
        if (standalone) { finish(); return }
        // 只有 NOTE 才回聊天
        if (s.kind == AltKind.NOTE) {
            AppPending.setActChat(s.label)
            runCatching { startActivity(Intent(this, MainActivity::class.java)) }
            finish()
        } else {
            goHome()
            finish()
        }
    }

    /**
     * 这条代替绑了联动 APP 吗？绑了就带 FLAG_ACTIVITY_NEW_TASK 启动那个 APP。
     * 返回 true 表示已启动；没绑、找不到或启动失败返回 false。
     */
    private fun openLinkedApp(action: String): Boolean {
        val pkg = store.actionApp(action)
        if (pkg.isEmpty()) return false
        val launch = packageManager.getLaunchIntentForPackage(pkg) ?: return false
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // NEW_TASK starts the target in its own task; a failed start returns false so the caller
        // falls back.
        return runCatching { startActivity(launch) }.isSuccess
    }

    /** 以代替动作结账：有 GateKeeper 交给它，否则直接记放弃并关闭放行 */
    private fun settleAlternative(now: Long, action: String) {
        val gateKeeper = (application as BeldevexApp).gateKeeper
        // When a GateKeeper exists it does the settling; only without one are the abandon record
        // and pass closing done here.
        if (gateKeeper != null) {
            gateKeeper.onAbandon(pkg, round, now, action, "ALTERNATIVE")
            return
        }
        store.addAbandon(pkg, round, now, action, "ALTERNATIVE")
        store.closePass(pkg, "ALTERNATIVE")
    }

    /**
     * 背诗完成：连同录制文件一起记账，非练习舱时结账，然后回到聊天。
     */
    private fun finishPoem(rec: Recording?) {
        val s = spec ?: return
        val now = System.currentTimeMillis()
        val poemTitle = poem?.title ?: ""
        val path = rec?.path.orEmpty()
        val ms = rec?.ms ?: 0
        // Without a recording, the path is logged as empty and the duration as 0.
        store.logAlt(s.label, poemTitle, now, recordingPath = path, recordingMs = ms)
        if (!standalone) settleAlternative(now, s.label)
        // 不走 leave()：直接带回聊天
        AppPending.setActChat(s.label)
        runCatching { startActivity(Intent(this, MainActivity::class.java)) }
        finish()
    }

    private fun quit() {
        if (finishing) return
        if (standalone) { finish(); return }   // 练习舱：取消 = 退出
        val now = System.currentTimeMillis()
        // 取消按放弃结账
        (application as BeldevexApp).gateKeeper
            ?.onAbandon(pkg, round, now, "", "ABANDON")
            ?: run { store.addAbandon(pkg, round, now, "", "ABANDON"); store.closePass(pkg, "ABANDON") }
        // 取消 = 回到桌面
        goHome()
        finish()
    }

    private fun goHome() {
        // A failure to open the home screen is ignored; the caller still finishes.
        runCatching {
            startActivity(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

}
