package pt.xd.kitchendisplay.di

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import kotlinx.coroutines.CoroutineDispatcher
import pt.xd.kitchendisplay.data.repository.CompletedOrderRepository
import pt.xd.kitchendisplay.data.repository.IOrdersRepository

/**
 * Access point into the application singleton graph for the demo teardown path, which
 * fetches these dependencies on demand instead of having them injected.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface DemoTeardownEntryPoint {
    fun completedOrderRepository(): CompletedOrderRepository

    fun ordersRepository(): IOrdersRepository

    /**
     * The qualifier must match the one on the provider, or Hilt cannot resolve this dispatcher
     * binding.
     */
    @IoDispatcher
    fun ioDispatcher(): CoroutineDispatcher
}
