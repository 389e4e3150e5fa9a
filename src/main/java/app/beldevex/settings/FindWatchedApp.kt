package app.beldevex.settings

/** 包名 → AppItem；列表里找不到就返回 null。 */
private suspend fun findWatchedApp(pkg: String): AppItem? =
  loadApps().firstOrNull { it.pkg == pkg }
