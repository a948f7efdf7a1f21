/*
 * Provides a view-model factory on demand, resolving the lazily held owner only when the function
 * is invoked.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.Lazy

/**
 * Supplies the owner's default [ViewModelProvider.Factory], falling back to the fragment's one.
 */
class FactoryProducer(
    val thisViewModels: Fragment,
    val ownerDelegate: Lazy<ViewModelStoreOwner>
) : Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory {
        // The Lazy initialises the owner once, and later calls reuse the same owner.
        val storeOwner = ownerDelegate.value
        // An owner that has no default factory, such as a plain ViewModelStoreOwner, gets the
        // fragment's default factory instead.
        return (storeOwner as? HasDefaultViewModelProviderFactory)?.defaultViewModelProviderFactory
            ?: thisViewModels.defaultViewModelProviderFactory
    }
}
