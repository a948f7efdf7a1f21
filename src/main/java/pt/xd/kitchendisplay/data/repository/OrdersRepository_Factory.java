/*
 * Assembles an OrdersRepository from five collaborators: the local orders data source, the
 * completed-order and direct-anulation badge repositories, the preferences data source and the
 * responsible-cook local store. Each collaborator is held as a Provider and resolved only inside
 * get, which then hands all five values to newInstance. The constructor and create only store
 * providers, so building the factory triggers no dependency lookup. Within this class, newInstance
 * is the only place that calls the OrdersRepository constructor, so the argument order is defined
 * in one spot.
 */
package pt.xd.kitchendisplay.data.repository;

import dagger.internal.Factory;

import javax.inject.Provider;

import pt.xd.kitchendisplay.data.local.OrdersLocalDataSource;
import pt.xd.kitchendisplay.data.local.PreferencesDataSource;
import pt.xd.kitchendisplay.data.local.ResponsibleCookLocalStore;

public final class OrdersRepository_Factory implements Factory<OrdersRepository> {
  private final Provider<OrdersLocalDataSource> localDataSourceProvider;

  private final Provider<CompletedOrderRepository> completedOrderRepositoryProvider;

  private final Provider<DirectAnulationBadgeRepository> directAnulationBadgeRepositoryProvider;

  private final Provider<PreferencesDataSource> preferencesDataSourceProvider;

  private final Provider<ResponsibleCookLocalStore> responsibleCookLocalStoreProvider;

  /**
   * Parameter order here must match create and the field list. All five are distinct types, so
   * passing them in the wrong order fails to compile instead of wiring the wrong collaborator.
   */
  public OrdersRepository_Factory(Provider<OrdersLocalDataSource> localDataSourceProvider,
      Provider<CompletedOrderRepository> completedOrderRepositoryProvider,
      Provider<DirectAnulationBadgeRepository> directAnulationBadgeRepositoryProvider,
      Provider<PreferencesDataSource> preferencesDataSourceProvider,
      Provider<ResponsibleCookLocalStore> responsibleCookLocalStoreProvider) {
    this.localDataSourceProvider = localDataSourceProvider;
    this.completedOrderRepositoryProvider = completedOrderRepositoryProvider;
    this.directAnulationBadgeRepositoryProvider = directAnulationBadgeRepositoryProvider;
    this.preferencesDataSourceProvider = preferencesDataSourceProvider;
    this.responsibleCookLocalStoreProvider = responsibleCookLocalStoreProvider;
  }

  @Override
  public OrdersRepository get() {
    // The five providers are resolved left to right, and each call produces a new
    // OrdersRepository. Whether the collaborators are shared depends on what the providers
    // themselves return.
    return newInstance(localDataSourceProvider.get(), completedOrderRepositoryProvider.get(), directAnulationBadgeRepositoryProvider.get(), preferencesDataSourceProvider.get(), responsibleCookLocalStoreProvider.get());
  }

  public static OrdersRepository_Factory create(
      Provider<OrdersLocalDataSource> localDataSourceProvider,
      Provider<CompletedOrderRepository> completedOrderRepositoryProvider,
      Provider<DirectAnulationBadgeRepository> directAnulationBadgeRepositoryProvider,
      Provider<PreferencesDataSource> preferencesDataSourceProvider,
      Provider<ResponsibleCookLocalStore> responsibleCookLocalStoreProvider) {
    return new OrdersRepository_Factory(localDataSourceProvider, completedOrderRepositoryProvider, directAnulationBadgeRepositoryProvider, preferencesDataSourceProvider, responsibleCookLocalStoreProvider);
  }

  public static OrdersRepository newInstance(OrdersLocalDataSource localDataSource,
      CompletedOrderRepository completedOrderRepository,
      DirectAnulationBadgeRepository directAnulationBadgeRepository,
      PreferencesDataSource preferencesDataSource,
      ResponsibleCookLocalStore responsibleCookLocalStore) {
    return new OrdersRepository(localDataSource, completedOrderRepository, directAnulationBadgeRepository, preferencesDataSource, responsibleCookLocalStore);
  }
}
