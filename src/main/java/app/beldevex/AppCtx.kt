package app.beldevex

import app.beldevex.data.InAppTargets

// ── 应用标识 ─────────────────────────────────────────────────────────────

// 包名 → 应用名（取不到时退回包名，空白包名返回空串）
fun appLabel(pkg: String): String {
    if (pkg.isBlank()) return ""
    // Before the holder is set, the raw package name stands in for the label.
    val c = AppContextHolder.ctx ?: return pkg
    // Any failed lookup, such as an uninstalled package, returns the package name.
    return try {
        val pm = c.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
    } catch (e: Throwable) { pkg }
}

// 目标键 → 显示名（有专属标签用标签，否则用基础包名对应的应用名）
fun targetLabel(key: String): String = InAppTargets.labelOf(key) ?: appLabel(InAppTargets.basePkg(key))
