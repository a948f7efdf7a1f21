package pt.xd.kitchendisplay.presentation.ui.components

/**
 * Marks the article as sold out using the duration option at [index].
 */
private class MarkSoldOutAtIndexAction(
    private val onMarkSoldOut: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {

    /**
     * Binds the index up front so the callback needs no arguments.
     */
    override fun invoke() {
        onMarkSoldOut(index)
    }
}
