package app.beldevex.data

/** 先按 base 比较,相同时按时间降序. */
class StoreSkillsThenComparator(private val base: Comparator<SkillItem>) : Comparator<SkillItem> { override fun compare(a: SkillItem, b: SkillItem): Int { val c = base.compare(a, b); return if (c != 0) c else b.at.compareTo(a.at) } }
