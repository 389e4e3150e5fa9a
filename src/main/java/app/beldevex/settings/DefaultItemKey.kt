package app.beldevex.settings

// Default content type for list items: null for every item.
internal object DefaultItemKey : (@ParameterName(name = "item") Any?) -> Any? {
    /**
     * The argument is ignored, so every item gets the same type.
     */
    override fun invoke(item: Any?): Any? =
        null
}
