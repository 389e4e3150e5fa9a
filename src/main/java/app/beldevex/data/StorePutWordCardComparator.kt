package app.beldevex.data

/** 词卡按时间升序. */
class StorePutWordCardComparator : Comparator<WordCard> { override fun compare(a: WordCard, b: WordCard) = a.at.compareTo(b.at) }
