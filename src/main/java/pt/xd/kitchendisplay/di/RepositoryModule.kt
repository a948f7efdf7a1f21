/*
 * Binds the orders and zones repository interfaces and the resync cursor advancer interface to
 * their concrete classes in the singleton component, so consumers inject only the interface types.
 * Each binding is scoped @Singleton, so every injection point that asks for one of these
 * interfaces shares a single instance for the life of the application.
 */
package pt.xd.kitchendisplay.di

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import pt.xd.kitchendisplay.data.repository.IOrdersRepository
import pt.xd.kitchendisplay.data.repository.IZonesRepository
import pt.xd.kitchendisplay.data.repository.OrdersRepository
import pt.xd.kitchendisplay.data.repository.ZonesRepository
import pt.xd.kitchendisplay.domain.sync.ResyncCursorAdvancer
import pt.xd.kitchendisplay.utils.ApplicationResyncCursorAdvancer

@Module
@InstallIn(SingletonComponent::class)
abstract class RepositoryModule {
    @Binds
    @Singleton
    abstract fun bindOrdersRepository(repo: OrdersRepository): IOrdersRepository

    @Binds
    @Singleton
    abstract fun bindZonesRepository(repo: ZonesRepository): IZonesRepository

    @Binds
    @Singleton
    abstract fun bindResyncCursorAdvancer(impl: ApplicationResyncCursorAdvancer): ResyncCursorAdvancer
}
