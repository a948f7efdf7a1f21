package pt.xd.kitchendisplay.presentation.utils

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import pt.xd.kitchendisplay.data.repository.IOrdersRepository

/**
 * Hilt entry point for accessing the orders repository from non-DI classes.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface OrdersRepositoryEntryPoint {
    /**
     * Installed in SingletonComponent, so callers get the application-wide IOrdersRepository
     * binding.
     */
    fun ordersRepository(): IOrdersRepository
}
