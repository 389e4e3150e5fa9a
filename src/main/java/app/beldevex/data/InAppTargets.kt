/*
 * A fixed registry of page scopes inside host packages, each keyed as "pkg#id". detect() maps the
 * foreground package and activity class to a scope by class-name prefix, and the first match in
 * the order of all wins. The keys live in a watched set, and the helpers turn keys back into
 * scopes, labels or base packages.
 */
package app.beldevex.data

/** 应用内页面级 scope 注册表：每条 = 一个可按页面 class 识别的页面，各自一个开关 */
object InAppTargets {

    /** 已实装的 scope */
    val all: List<InAppScope> = listOf(
        InAppScope(
            pkg = "com.tencent.mm",
            id = "finder",
            label = "微信视频号",
            prefixes = listOf(
                "com.tencent.mm.plugin.finder.",
            ),
            note = "首页、直播、单条视频都算",
        ),
        InAppScope(
            pkg = "com.tencent.mm",
            id = "mp",
            label = "微信公众号",
            prefixes = listOf(
                "com.tencent.mm.plugin.brandservice.",
            ),
            note = "订阅号消息、公众号主页；文章正文不拦",
        ),
        InAppScope(
            pkg = "com.tencent.mm",
            id = "sns",
            label = "微信朋友圈",
            prefixes = listOf(
                "com.tencent.mm.plugin.sns.ui.SnsTimeLineUI",
                "com.tencent.mm.plugin.sns.ui.SnsGalleryUI",
            ),
            note = "只看时间线，发朋友圈不拦",
        ),
    )

    /**
     * Built once at initialisation from all; a package is a host if any scope names it.
     */
    val hosts: Set<String> = all.map { it.pkg }.toSet()

    /** 键格式 `包名#id` */
    fun keyOf(scope: InAppScope) = scope.pkg + "#" + scope.id

    fun isHost(pkg: String) = pkg in hosts

    fun scopesOf(pkg: String) = all.filter { it.pkg == pkg }

    /**
     * A host counts as watched if any one of its scope keys is in the set.
     */
    fun isHostWatched(pkg: String, watched: Set<String>) = scopesOf(pkg).any { keyOf(it) in watched }

    /** 默认开启集：除朋友圈外全部 */
    fun defaultsOf(pkg: String) = scopesOf(pkg).filterNot { it.id == "sns" }.map { keyOf(it) }.toSet()

    fun allKeysOf(pkg: String) = scopesOf(pkg).map { keyOf(it) }.toSet()

    /** 按前台包名与页面 class 前缀找命中的 scope */
    fun detect(pkg: String, activityClass: String): InAppScope? {
        if (activityClass.isEmpty()) return null
        // Plain startsWith matching. A prefix ending in "." covers a whole package, while a
        // class-name prefix also matches any longer class name that begins with it.
        return all.firstOrNull { it.pkg == pkg && it.prefixes.any(activityClass::startsWith) }
    }

    /** 键 → InAppScope；格式不对或未注册返回 null */
    fun byKey(key: String): InAppScope? {
        // Splits at the first '#'. For example, "a#b" gives package a and id b, and a key without
        // '#' returns null.
        val i = key.indexOf('#'); if (i < 0) return null
        val p = key.substring(0, i); val n = key.substring(i + 1)
        return all.firstOrNull { it.pkg == p && it.id == n }
    }

    /** 键 → 展示名；未注册返回 null */
    fun labelOf(key: String): String? = byKey(key)?.label

    /** 键是不是页面级 scope（含 #id 段）*/
    fun isScoped(key: String) = key.indexOf('#') >= 0

    /** 键的归属包名（页面级取 # 前，否则原样）*/
    fun basePkg(key: String) = key.substringBefore('#', key)
}
