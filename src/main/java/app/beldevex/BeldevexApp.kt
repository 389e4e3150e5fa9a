package app.beldevex

import android.app.Application
import app.beldevex.data.Starters
import app.beldevex.data.Store
import app.beldevex.gate.GateKeeper

/**
 * 进程里唯一的 Store 和 GateKeeper 都挂在这里；各 Activity 用 (application as BeldevexApp) 取。
 * gateKeeper 由无障碍服务连上时建，断开时置 null。
 */
class BeldevexApp : Application() {
    val store: Store by lazy { Store(this) }
    @Volatile var gateKeeper: GateKeeper? = null

    override fun onCreate() {
        super.onCreate()
        AppContextHolder.ctx = this
        // 启动时的一次性整理：宿主换成默认子类型、助理聊天改新 key、装出厂起手式、旧名迁移
        store.normalizeWatched()
        store.renameAssistantSays()
        Starters.seed(store)
        Starters.migrate(store)
    }
}
