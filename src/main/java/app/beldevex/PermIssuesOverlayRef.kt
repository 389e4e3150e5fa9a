package app.beldevex

// 权限问题列表中打开悬浮窗设置的函数引用
class PermIssuesOverlayRef : () -> Unit {
    private val activity: MainActivity
    /**
     * Binds one activity; every later invoke reuses this same instance.
     */
    constructor(activity: MainActivity) {
        this.activity = activity
    }

    override fun invoke() {
        activity.openOverlaySettings()
    }
}
