/*
 * Supplies ViewModel creation extras: the supplied producer's extras when it exists, otherwise the
 * activity's default extras.
 */
package pt.xd.kitchendisplay.presentation.ui.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class SecondViewModelCreationExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity,
) : () -> CreationExtras {
    /**
     * A null producer falls back to defaultViewModelCreationExtras.
     */
    override fun invoke(): CreationExtras = extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
