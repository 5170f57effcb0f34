package fi.selbenix.editions.reader.editions.compose

/**
 * Where the layout is between pages and grid: [progress] 1 is fully in [state]; while Running,
 * [sourceInfo] is the layout the transition started from.
 */
internal data class LayoutTransition(
    val progress: Float = 1f,
    val state: State = State.Pages,
    val sourceInfo: LayoutInfo? = null,
) {
    enum class State { Pages, Grid, Running }
}

/** Space around an item's content, in pixels. */
data class Padding(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    constructor(left: Int, top: Int, right: Int, bottom: Int) : this(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())

    val width: Float get() = left + right

    companion object {
        val zero = Padding(0f, 0f, 0f, 0f)
    }
}
