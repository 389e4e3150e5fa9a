package app.beldevex.data

/** gaps 排序:按 second 降序. */
class StoreGapsComparator : Comparator<Pair<Int, Int>> { override fun compare(it: Pair<Int, Int>, u: Pair<Int, Int>): Int = u.second.compareTo(it.second) }
