package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.lifecycle.ViewModelStoreOwner

internal class OwnerProducer(private val ownerDelegate: () -> Any) : Function0<ViewModelStoreOwner> {
    /**
     * The cast throws ClassCastException when the delegate yields something that is not a
     * ViewModelStoreOwner.
     */
    override fun invoke(): ViewModelStoreOwner = ownerDelegate() as ViewModelStoreOwner
}
