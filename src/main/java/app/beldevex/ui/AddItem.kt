package app.beldevex.ui

/** 一个入口项 —— 图标 + 名字 + 点击回调。 */
data class AddItem(val icon: WxIcon, val label: String, val onClick: () -> Unit)
