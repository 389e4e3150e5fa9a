/*
 * Defines preset custom actions with their scripts and installs them into Store through the same
 * calls used for user-created actions. seed runs once, guarded by the store's starters flag, and
 * skips any preset whose label already exists. migrate replaces the legacy label with the current
 * one and keeps the user's existing version if both labels are present.
 */
package app.beldevex.data

/**
 * 出厂就带的起手式。
 *
 * 本质上就是一组预设好的自定义动作 + 草稿，走和用户自建动作完全一样的路子。
 *
 * 出厂预设只在首次激活时进一次（[Store.startersSeeded]），删了不会下次又冒出来。
 */
object Starters {
    private const val TRAIN = "自控训练"
    // 改名前的旧名，迁移时用作迁移源。
    private const val OLD_TRAIN = "等十分钟"
    private const val AFTER = "破了之后"

    val all: List<Script> = listOf(
        Script(
            label = TRAIN, group = "专注", icon = "FLAME",
            why = "先写清要做什么，再等十分钟",
            steps = listOf(
                ScriptStep("note", text = "现在想做什么？一句话写下来", minChars = 6),
                ScriptStep("timer", text = "先离开这个应用，等表走完", seconds = 600),
                ScriptStep("pick", src = "self",
                    items = listOf("还是想做，进去", "已经不想了", "换一件事做"))
            ),
            source = "manual"
        ),
        Script(
            label = AFTER, group = "心情", icon = "CHECK",
            why = "破一次不算完，接下来这五分钟才算",
            steps = listOf(
                ScriptStep("checklist", items = listOf(
                    "记一笔，不评价自己",
                    "立刻退出这个应用",
                    "做一件两分钟能做完的事"
                )),
                ScriptStep("timer", text = "把手上的事做完再回来看", seconds = 120)
            ),
            source = "manual"
        )
    )

    /** 首次激活时把出厂起手式装进去。幂等：第二次起直接跳过。 */
    fun seed(store: Store) {
        // The flag is set after the loop whatever happened inside it, so presets the user later
        // deletes are not reinstalled.
        if (store.startersSeeded()) return
        all.forEach { s ->
            // 同名的自定义动作已经有了（可能是用户自己建的）——别覆盖用户的版本
            val taken = store.customActions().any { it.label == s.label }
            // The script is saved only when addCustomAction returns true, so a rejected action
            // leaves no script without its action.
            if (!taken && store.addCustomAction(CustomAction(s.label, s.group, s.why, s.icon))) {
                store.saveScript(s)
            }
        }
        store.markStartersSeeded()
    }

    /**
     * 一次性迁移：旧名"等十分钟"换成"自控训练"。
     *
     * 已经有同名的自控训练 → 只删旧条目，不覆盖用户的版本。
     * 没有 → 删旧条目，装上新的动作和草稿，再把旧名的别名改成新名。
     *
     * 幂等：旧名没了就再进不来。
     */
    fun migrate(store: Store) {
        val labels = store.customActions().map { it.label }
        if (OLD_TRAIN !in labels) return
        if (TRAIN in labels) {
            store.removeCustomAction(OLD_TRAIN)
        } else {
            store.removeCustomAction(OLD_TRAIN)
            all.first { it.label == TRAIN }.let { s ->
                store.addCustomAction(CustomAction(TRAIN, s.group, s.why, s.icon))
                store.saveScript(s)
            }
            // renameAltAction is called only on this branch. When TRAIN already existed, the old
            // entry is just removed.
            store.renameAltAction(OLD_TRAIN, TRAIN)
        }
    }
}
