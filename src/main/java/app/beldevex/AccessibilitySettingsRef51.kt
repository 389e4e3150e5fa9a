package app.beldevex

// 打开无障碍设置的函数引用
class AccessibilitySettingsRef51(private val activity: MainActivity) : () -> Unit {
    /**
     * Each call goes to the activity captured when this was constructed.
     */
    override fun invoke() {
        activity.openAccessibilitySettings()
    }
}
