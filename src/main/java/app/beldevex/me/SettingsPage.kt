package app.beldevex.me

/**
 * Each page carries its own title text; ROOT has ordinal 0.
 */
private enum class SettingsPage(val title: String) {
    ROOT("设置"), GUARD("拦截规则"), THEME("外观"), AI("AI 问答"),
    PERM("权限"), DATA("数据"), ABOUT("关于")
}
