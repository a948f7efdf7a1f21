/*
 * Supplies CreationExtras for ViewModel creation when invoked: explicit extras from the optional
 * producer take priority, then the owner's default extras if it provides them, and otherwise
 * CreationExtras.Empty.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

internal class CreationExtrasProvider(private val extrasProducer: Function0<CreationExtras?>?, private val ownerDelegate: Lazy<ViewModelStoreOwner>) : Function0<CreationExtras> {
    override fun invoke(): CreationExtras {
        // A null producer, or a producer that returns null, falls through to the owner-based
        // fallback below.
        extrasProducer?.invoke()?.let { return it }
        // The owner is only resolved when no explicit extras were produced
        val owner = ownerDelegate.value
        return if (owner is HasDefaultViewModelProviderFactory) owner.defaultViewModelCreationExtras else CreationExtras.Empty
    }
}
