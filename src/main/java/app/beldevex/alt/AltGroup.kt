package app.beldevex.alt

/** 一组条目：来源、组名与组内条目。 */
data class AltGroup(
    val origin: String,
    val name: String,
    val items: List<AltSpec>,
)
