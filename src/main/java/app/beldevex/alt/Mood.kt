package app.beldevex.alt

import androidx.compose.ui.graphics.Color

import app.beldevex.ui.WxIcon

/** 心情标签。 */
data class Mood(
    val label: String,
    val icon: WxIcon,
    val tint: Color,
    val group: String,
)
