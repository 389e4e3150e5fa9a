package app.beldevex.settings

// Loads the same app list as the app picker.
internal suspend fun loadWatchedApps(): List<AppItem> = loadApps()
