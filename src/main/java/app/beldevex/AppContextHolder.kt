package app.beldevex

import android.content.Context

// 全局 Context 持有者，供通用辅助函数获取 Context
object AppContextHolder { var ctx: Context? = null }
