package app.beldevex.data

/** 按 runs 降序. */
class StoreSkillsRunsComparator : Comparator<SkillItem> { override fun compare(a: SkillItem, b: SkillItem) = b.runs.compareTo(a.runs) }
