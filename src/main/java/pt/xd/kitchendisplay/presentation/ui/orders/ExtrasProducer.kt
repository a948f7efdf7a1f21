/*
 * Acts as a deferred source of CreationExtras for view-model creation, so the owner is looked up
 * only when extras are requested.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.Lazy

/**
 * Supplies the given [CreationExtras], falling back to the owner's default extras or [CreationExtras.Empty].
 */
class ExtrasProducer(
    val extrasProducer: (() -> CreationExtras)?,
    val ownerDelegate: Lazy<ViewModelStoreOwner>
) : Function0<CreationExtras> {
    /**
     * The producer returns non-null extras, so the fallback runs only when no producer was passed.
     */
    override fun invoke(): CreationExtras = extrasProducer?.invoke() ?: run {
        // Reading the Lazy here, not at construction, delays resolving the owner until first
        // invocation.
        val storeOwner = ownerDelegate.value
        (storeOwner as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras ?: CreationExtras.Empty
    }
}
