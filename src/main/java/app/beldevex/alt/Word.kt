package app.beldevex.alt

/** 一张词卡：英文 + 中文。 */
data class Word(val en: String, val cn: String)
