package app.beldevex

// 打开用量统计设置的函数引用
class UsageSettingsRef64(private val activity: MainActivity) : () -> Unit {
    /**
     * Each call goes to the activity captured when this was constructed.
     */
    override fun invoke() {
        activity.openUsageSettings()
    }
}
