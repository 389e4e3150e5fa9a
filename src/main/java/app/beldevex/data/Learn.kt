package app.beldevex.data

import android.view.accessibility.AccessibilityEvent
import app.beldevex.AppContextHolder
import app.beldevex.BeldevexApp
import app.beldevex.appLabel

/**
 * 「看我做一遍」：learn_start 起记，他去别的 app 里操作，无障碍服务经 Hand.onEvent 把每一下递进来，
 * learn_stop 收尾，把记下的步骤存成一条做法（store.saveSkill）。自家界面里的操作不记。
 */
object Learn {
    private const val MAX_STEPS = 200

    @Volatile private var subject = ""
    private val steps = mutableListOf<String>()
    private var lastPkg = ""
    private var lastKind = 0

    private fun learning(): Boolean = subject.isNotEmpty()

    fun start(subject: String): String {
        val s = subject.trim()
        if (s.isEmpty()) return "没说要学什么：subject 写一句这件事叫什么。"
        if (learning()) return "已经在记「${this.subject}」了。他做完了就调 learn_stop。"
        synchronized(steps) { steps.clear(); lastPkg = ""; lastKind = 0 }
        this.subject = s
        Hand.onEvent = ::see
        return "开始记「$s」了。让他现在去操作一遍，做完回来说一声，你再调 learn_stop 收尾。"
    }

    /** 无障碍服务每收到一个事件就递进来；没在记就不理 */
    private fun see(e: AccessibilityEvent) {
        if (!learning()) return
        val pkg = e.packageName?.toString().orEmpty()
        if (pkg.isEmpty() || pkg == AppContextHolder.ctx?.packageName) return
        val what = (e.text.joinToString(" ").ifBlank { e.contentDescription?.toString().orEmpty() })
            .trim().replace('\n', ' ').take(40)
        synchronized(steps) {
            if (pkg != lastPkg) { add("打开「${appLabel(pkg)}」"); lastPkg = pkg; lastKind = 0 }
            val kind = e.eventType
            val line = when (kind) {
                AccessibilityEvent.TYPE_VIEW_CLICKED -> if (what.isEmpty()) null else "点「$what」"
                AccessibilityEvent.TYPE_VIEW_LONG_CLICKED -> if (what.isEmpty()) null else "长按「$what」"
                AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED -> if (e.isPassword) "输入密码" else "输入「$what」"
                AccessibilityEvent.TYPE_VIEW_SCROLLED -> "滑动页面"
                else -> null
            } ?: return
            // 连着打字只留最后的样子，连着翻只记一次
            if (kind == lastKind && (kind == AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED ||
                    kind == AccessibilityEvent.TYPE_VIEW_SCROLLED)) steps[steps.lastIndex] = line
            else add(line)
            lastKind = kind
        }
    }

    private fun add(line: String) { if (steps.size < MAX_STEPS) steps += line }

    fun stop(): String {
        val s = subject
        if (s.isEmpty()) return "现在没在记。要学一件事先调 learn_start。"
        subject = ""
        Hand.onEvent = null
        val got = synchronized(steps) { steps.toList().also { steps.clear() } }
        if (got.isEmpty()) return "「$s」什么也没记到：他这段时间没在别的 app 里操作。"
        val body = "他做过一遍「$s」，照这个顺序：\n" +
            got.mapIndexed { i, l -> "${i + 1}. $l" }.joinToString("\n")
        val store = (AppContextHolder.ctx?.applicationContext as? BeldevexApp)?.store
            ?: return "记到了 ${got.size} 步，但没存成。\n$body"
        return if (store.saveSkill(s, "看他做过一遍", body))
            "记下了，存成做法「${SkillItem.cleanName(s)}」，共 ${got.size} 步。下次照它来，用 read_skill 取全文。\n$body"
        else "记到了 ${got.size} 步，但没存成：名字是空的，或者已经攒满 40 条。\n$body"
    }
}
