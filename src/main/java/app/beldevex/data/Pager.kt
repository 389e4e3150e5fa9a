/*
 * Launches another installed app from a Chinese name or a package name, may jump straight to its
 * search page, and puts text on the clipboard. open turns the target into a package through
 * resolve, copies the clip text, tries hitLink only when there is a search term, and falls back to
 * launch. It returns a sentence for the model to pass on, including that everything inside the
 * opened app is left to the user. KNOWN keeps insertion order, so earlier entries win in fuzzy
 * matching and in nameOf.
 */
package app.beldevex.data

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

/**
 * 按名字拉起别的 app：能走搜索深链就走，并把要搜的文字放进剪贴板。
 *
 * 碰不到别的 app 的界面，里面的按钮、地址、付款都得用户自己点。
 */
object Pager {

    /** 中文名 → 包名。 */
    private val KNOWN: LinkedHashMap<String, String> = linkedMapOf(
        "美团" to "com.sankuai.meituan",
        "美团外卖" to "com.sankuai.meituan.takeoutnew",
        "大众点评" to "com.dianping.v1",
        "饿了么" to "me.ele",
        "淘宝" to "com.taobao.taobao",
        "天猫" to "com.tmall.wireless",
        "京东" to "com.jingdong.app.mall",
        "拼多多" to "com.xunmeng.pinduoduo",
        "抖音" to "com.ss.android.ugc.aweme",
        "快手" to "com.smile.gifmaker",
        "小红书" to "com.xingin.xhs",
        "微博" to "com.sina.weibo",
        "哔哩哔哩" to "tv.danmaku.bili",
        "B站" to "tv.danmaku.bili",
        "微信" to "com.tencent.mm",
        "支付宝" to "com.eg.android.AlipayGphone",
        "高德地图" to "com.autonavi.minimap",
        "百度地图" to "com.baidu.BaiduMap",
        "12306" to "com.MobileTicket",
        "知乎" to "com.zhihu.android",
        "网易云音乐" to "com.netease.cloudmusic",
        "QQ音乐" to "com.tencent.qqmusic",
    )

    /**
     * 包名 → 搜索深链。格式：scheme://...?...%s，search 会被整段编码后替入。
     */
    private val LINKS: Map<String, String> = mapOf(
        "com.sankuai.meituan" to "imeituan://www.meituan.com/search?keyword=%s",
        "me.ele" to "eleme://search?keyword=%s",
        "com.taobao.taobao" to "taobao://s.taobao.com/search?q=%s",
        "tv.danmaku.bili" to "bilibili://search?keyword=%s",
        "com.xingin.xhs" to "xhsdiscover://search_result?keyword=%s",
        "com.ss.android.ugc.aweme" to "snssdk1128://search?keyword=%s",
        "com.zhihu.android" to "zhihu://search?q=%s",
    )

    /**
     * 拉起 [target]，并把 [note]（为空则 [search]）复制到剪贴板。返回给主人看的结果句。
     *
     * @param target 中文名（微信）或包名（com.tencent.mm），都行
     * @param search 要搜的词，有深链时直接带进搜索页
     * @param note 要放进剪贴板的文字；空则用 [search]
     */
    fun open(app: Context, target: String, search: String = "", note: String = ""): String {
        val name = target.trim()
        if (name.isEmpty()) return "没说要打开哪个 app"
        // resolve returns null when no installed app matches, so this message also covers names
        // that are known but not installed.
        val pkg = resolve(app, name) ?: return "手机里没找到「$name」这个应用。" +
            "用具体名字（美团 / 淘宝 / 微信），或者直接给包名。"

        // If the label lookup throws, the package name is shown instead.
        val label = runCatching {
            app.packageManager.getApplicationLabel(
                app.packageManager.getApplicationInfo(pkg, 0),
            ).toString()
        }.getOrElse { pkg }

        // 先塞剪贴板：就算深链走失，主人自己拉开 app 一长按也能粘上，退路有的。
        val clip = note.trim().ifEmpty { search.trim() }
        // copied stays false when there is nothing to copy or when copyToClip fails, and the
        // result text then leaves out the clipboard line.
        val copied = clip.takeIf { it.isNotEmpty() }?.let { copyToClip(app, it) } ?: false

        // 有搜索词才试深链；深链没成就退回拉主界面。
        val deep = if (search.isNotBlank()) hitLink(app, pkg, search.trim()) else false

        // || short-circuits, so launch runs only when the deep link was not tried or failed, and
        // the app is never started twice.
        val opened = deep || launch(app, pkg)
        if (!opened) return "装是装了 $label（$pkg），但没能把它打开。可能是被系统限制了后台启动。"

        return buildString {
            append("已打开：$label（$pkg），")
            append(if (deep) "走深链直接到搜索页" else "只到了主界面")
            append("。\n")
            if (copied) {
                // Only the message is cut to 80 characters; the clipboard keeps the full text.
                append("剪贴板：「${clip.take(80)}」—— 他打开后长按输入框粘一下就行。\n")
            }
            append("你能做到的到此为止：里面的按钮、地址、数量、付款都得他自己点。" +
                "跟他说\"已经打开了、粘一下就是\"，别说成你已经帮他点好了。")
        }
    }

    /** 把包名换成能念出来的名字。念不出来就原样回，不瞎编 */
    fun nameOf(pkg: String): String =
        KNOWN.entries.firstOrNull { it.value == pkg }?.key ?: pkg

    /** 已知的应用：(包名, 名字)，同一包名只留第一个名字 */
    fun knownApps(): List<Pair<String, String>> = KNOWN.entries
        .map { it.value to it.key }
        .distinctBy { it.first }

    /** 先原样当包名试，不行再按名字猜 */
    fun resolve(app: Context, target: String): String? {
        val q = target.trim()
        if (q.isEmpty()) return null
        val pm = app.packageManager

        // Only input containing a dot is tried as a package name, so "12306" skips this step and
        // is looked up in KNOWN.
        if (q.contains('.') && installed(pm, q)) return q

        // 中文名精确命中
        KNOWN.entries.firstOrNull { it.key == q }?.let { if (installed(pm, it.value)) return it.value }

        // 模糊：他可能说"美团app""打开微信帮我"
        KNOWN.entries.firstOrNull { q.contains(it.key) || it.key.contains(q) }
            ?.let { if (installed(pm, it.value)) return it.value }

        // 系统里搜一遍有启动入口的应用，按名字硬对
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // A failing query is treated as an empty list, which leaves match null.
        val match = runCatching { pm.queryIntentActivities(intent, 0) }.getOrElse { emptyList() }
            .firstOrNull { ri ->
                val lbl = ri.loadLabel(pm).toString()
                // Containment is checked both ways, so a very short label can match inside a
                // longer request; the first launcher entry that matches wins.
                lbl == q || lbl.contains(q) || q.contains(lbl)
            }
        // This is null when no launcher label matches.
        return match?.activityInfo?.packageName
    }

    /**
     * getApplicationInfo throws when the package cannot be found, so a successful call counts as
     * installed.
     */
    private fun installed(pm: PackageManager, pkg: String): Boolean =
        runCatching { pm.getApplicationInfo(pkg, 0) }.isSuccess

    fun copyToClip(app: Context, text: String): Boolean = runCatching {
        val cm = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("废了么", text))
        true
    }.getOrDefault(false)

    /**
     * 走搜索深链：只有系统把它解析到 [pkg] 本身时才启动，否则不硬启。
     * 返回 true 才说"走了深链"。
     */
    private fun hitLink(app: Context, pkg: String, search: String): Boolean {
        // Only packages listed in LINKS have a search deep link; the others go straight to launch.
        val template = LINKS[pkg] ?: return false
        // Uri.encode percent-encodes the whole term, so a space becomes %20 and characters such as
        // & cannot break the query string.
        val enc = Uri.encode(search)
        val uri = Uri.parse(template.replace("%s", enc))

        val intent = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val resolved = runCatching {
            app.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
        }.getOrNull()?.activityInfo?.packageName
        // A null result or a different package means nothing is started, and open falls back to
        // the main screen.
        if (resolved != pkg) return false
        return runCatching { app.startActivity(intent) }.isSuccess
    }

    private fun launch(app: Context, pkg: String): Boolean = runCatching {
        // runCatching is inline, so this return leaves launch itself with false when the package
        // has no launch intent.
        val i = app.packageManager.getLaunchIntentForPackage(pkg) ?: return false
        // The start comes from a plain Context, which may not be an Activity, so the intent needs
        // a new task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        app.startActivity(i)
        true
    }.getOrDefault(false)
}
