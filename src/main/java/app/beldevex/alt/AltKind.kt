package app.beldevex.alt

/** 笔记本条目的载荷种类。 */
enum class AltKind { WATER, BREATH, KEGEL, TIMER, SCHULTE, POEM, WORDS, NOTE, GENERIC }
