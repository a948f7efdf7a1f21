/*
 * Supplies ViewModel creation extras from the supplied producer when it exists, otherwise from the
 * activity's defaults.
 */
package pt.xd.kitchendisplay.presentation.ui.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class ViewModelCreationExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity,
) : () -> CreationExtras {
    /**
     * A null producer falls back to defaultViewModelCreationExtras.
     */
    override fun invoke(): CreationExtras = extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
