/*
 * Defers the choice of CreationExtras until invocation, so the owner is resolved only if
 * view-model creation needs extras.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.Lazy

/**
 * Supplies the given [CreationExtras], falling back to the owner's default extras or [CreationExtras.Empty].
 */
class FallbackExtrasProducer(
    val extrasProducer: (() -> CreationExtras)?,
    val ownerDelegate: Lazy<ViewModelStoreOwner>
) : Function0<CreationExtras> {
    /**
     * Because the producer yields non-null extras, this branch is taken only when the producer
     * itself is null.
     */
    override fun invoke(): CreationExtras = extrasProducer?.invoke() ?: run {
        // An owner without default extras yields CreationExtras.Empty instead of failing.
        val storeOwner = ownerDelegate.value
        (storeOwner as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras ?: CreationExtras.Empty
    }
}
