package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.lifecycle.ViewModelStoreOwner

/**
 * Supplies the [ViewModelStoreOwner] returned by the given producer.
 */
class OwnerProducer(
    val ownerProducer: () -> ViewModelStoreOwner
) : Function0<ViewModelStoreOwner> {
    /**
     * Delegates on every call; this class caches nothing itself.
     */
    override fun invoke(): ViewModelStoreOwner = ownerProducer.invoke()
}
