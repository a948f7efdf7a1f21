/*
 * Copies the passed value into the shared customer-name visibility state, which its readers
 * observe.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

class ShowCustomerNameChangeHandler(
    private val showCustomerName: MutableState<Boolean>
) {
    operator fun invoke(value: Boolean) {
        showCustomerName.value = value
    }
}
