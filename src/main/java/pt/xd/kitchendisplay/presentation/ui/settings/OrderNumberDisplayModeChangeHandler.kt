/*
 * Stores each chosen order-number display mode string into the given Compose state, so its readers
 * recompose.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

class OrderNumberDisplayModeChangeHandler(
    private val orderNumberDisplayMode: MutableState<String>
) {
    operator fun invoke(value: String) {
        orderNumberDisplayMode.value = value
    }
}
