/*
 * Returns the activity's ViewModelStore on each invocation, scoping ViewModels to that activity.
 */
package pt.xd.kitchendisplay.presentation.ui.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class SecondViewModelStoreProducer(
    private val activity: ComponentActivity,
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
