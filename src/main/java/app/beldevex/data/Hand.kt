package app.beldevex.data

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent

/**
 * 助理的「手」：无障碍服务连着时在（alive），断开就没了。
 * busy 时是助理在替他操作，拦截先不管。
 */
object Hand {
    /** 连着的无障碍服务；读屏幕内容（rootInActiveWindow）经它。 */
    @Volatile var service: AccessibilityService? = null

    /** 服务收到的每条无障碍事件都转给它（没人听就是 null）。 */
    @Volatile var onEvent: ((AccessibilityEvent) -> Unit)? = null

    @Volatile var busy = false

    fun alive(): Boolean = service != null
}
