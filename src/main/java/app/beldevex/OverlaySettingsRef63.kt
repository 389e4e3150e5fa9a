package app.beldevex

// 打开悬浮窗设置的函数引用
class OverlaySettingsRef63(private val activity: MainActivity) : () -> Unit {
    /**
     * Each call goes to the activity captured when this was constructed.
     */
    override fun invoke() {
        activity.openOverlaySettings()
    }
}
