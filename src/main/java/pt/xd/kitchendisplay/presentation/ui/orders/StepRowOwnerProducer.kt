/*
 * Adapts an untyped zero-argument producer into one returning a ViewModelStoreOwner.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.lifecycle.ViewModelStoreOwner
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class StepRowOwnerProducer(
    private val ownerProducer: Function0<*>,
) : Lambda<ViewModelStoreOwner>(0), Function0<ViewModelStoreOwner> {
    /**
     * The cast throws unless the wrapped producer returns a non-null ViewModelStoreOwner.
     */
    override fun invoke(): ViewModelStoreOwner = ownerProducer.invoke() as ViewModelStoreOwner
}
