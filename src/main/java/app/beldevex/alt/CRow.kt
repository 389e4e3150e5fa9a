/*
 * Models editor list rows as one sealed type, so exhaustive when expressions must handle every
 * case.
 */
package app.beldevex.alt

/** 编辑器列表的一行：表头、条目行或各类固定行。 */
sealed interface CRow {
    data class Header(val key: String, val title: String) : CRow
    /**
     * Wraps an entry with its custom flag.
     */
    data class Act(val spec: AltSpec, val custom: Boolean) : CRow
    data object Assistant : CRow
    data object AddAction : CRow
    /** 间距行 */
    data object Space : CRow
    data object QuietApps : CRow
    data object PickApps : CRow
    data object Tags : CRow
}
