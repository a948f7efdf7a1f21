/*
 * Wraps an order number string in an OrderNumberToggled event and hands it to onEvent.
 */
package pt.xd.kitchendisplay.presentation.ui.filters

private class OrderNumberToggledHandler(
    private val onEvent: (FilterUIEvent) -> Unit
) : (String) -> Unit {
    override fun invoke(orderNumber: String) =
        onEvent(FilterUIEvent.OrderNumberToggled(orderNumber))
}
