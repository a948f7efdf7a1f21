/*
 * Supplies the ViewModelProvider.Factory for a lazily resolved ViewModelStoreOwner, choosing the
 * factory when invoked rather than at construction.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.Lazy
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class StepRowFactoryProducer(
    private val fragment: Fragment,
    private val ownerDelegate: Lazy<ViewModelStoreOwner>,
) : Lambda<ViewModelProvider.Factory>(0), Function0<ViewModelProvider.Factory> {
    // Prefers the owner's default factory and falls back to the fragment's.
    override fun invoke(): ViewModelProvider.Factory {
        // Reading value runs the lazy initializer on first use, so the owner is resolved at this
        // point, not earlier.
        val owner: ViewModelStoreOwner = ownerDelegate.value
        val factory: HasDefaultViewModelProviderFactory? =
            if (owner is HasDefaultViewModelProviderFactory) owner else null
        // Example: an owner that is only a ViewModelStoreOwner gives null above, so the fragment's
        // factory is returned.
        return factory?.defaultViewModelProviderFactory ?: fragment.defaultViewModelProviderFactory
    }
}
