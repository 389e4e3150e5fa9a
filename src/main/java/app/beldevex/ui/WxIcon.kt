package app.beldevex.ui

/**
 * Identifiers of the icons used by the app's UI.
 */
enum class WxIcon {
    /**
     * Constant order fixes each ordinal, so reordering changes ordinal values.
     */
    LIST, GRID, TREND, COMPASS, ME, SEARCH, PLUS, GEAR, CHART, SHIELD, INFO, BOOK, HEART,
    MIC, KEYBOARD, PAGES,
    ABC, SQUEEZE, DROP, WAVE, WALK, WALL, STRETCH, EYE, FACE, CHAT, PEN, NOTE, FOCUS, MORE,
    CHECK, FLAME, MOON, BOWL, SOUND, SPARK, BELL_OFF, CIRCLE,
}
