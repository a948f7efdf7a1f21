/*
 * Exposes the ViewModelStore of a lazily resolved owner as a no-argument function.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.Lazy

class ViewModelStoreProducer(
    val ownerDelegate: Lazy<ViewModelStoreOwner>
) : Function0<ViewModelStore> {
    /**
     * The owner resolves on the first call, and later calls reuse it.
     */
    override fun invoke(): ViewModelStore = ownerDelegate.value.viewModelStore
}
