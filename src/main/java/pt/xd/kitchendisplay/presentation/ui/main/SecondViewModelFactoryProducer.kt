/*
 * Returns the activity's default ViewModel factory, read from the activity on every invocation
 * rather than stored.
 */
package pt.xd.kitchendisplay.presentation.ui.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class SecondViewModelFactoryProducer(
    private val activity: ComponentActivity,
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
