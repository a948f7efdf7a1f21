/*
 * Returns the ViewModelStore of the owner held in the lazy delegate, resolving that delegate on
 * invoke if it was not already resolved.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

internal class ViewModelStoreProvider(private val ownerDelegate: Lazy<ViewModelStoreOwner>) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore {
        val owner = ownerDelegate.value
        return owner.viewModelStore
    }
}
