package app.beldevex

// 权限问题列表中打开无障碍设置的函数引用
class PermIssuesAccessibilityRef : () -> Unit {
    private val activity: MainActivity
    /**
     * Binds one activity; every later invoke reuses this same instance.
     */
    constructor(activity: MainActivity) {
        this.activity = activity
    }

    override fun invoke() {
        activity.openAccessibilitySettings()
    }
}
