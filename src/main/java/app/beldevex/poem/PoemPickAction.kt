package app.beldevex.poem

/**
 * Callable that passes the fixed idx to onPick each time it runs.
 */
class PoemPickAction(onPick: (Int) -> Unit, idx: Int): () -> Unit {
    val onPick = onPick
    val idx = idx
    override fun invoke() {
        onPick(idx)
    }
}
