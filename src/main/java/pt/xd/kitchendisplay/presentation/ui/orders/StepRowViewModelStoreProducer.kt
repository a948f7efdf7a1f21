/*
 * Produces the ViewModelStore of a lazily resolved owner; the owner is only created when this is
 * first invoked.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.Lazy
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class StepRowViewModelStoreProducer(
    private val ownerDelegate: Lazy<ViewModelStoreOwner>,
) : Lambda<ViewModelStore>(0), Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore = ownerDelegate.value.viewModelStore
}
