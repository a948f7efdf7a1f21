/*
 * Wires an OrdersSynchronizer from a Context, the orders, completed-order and
 * transfer-confirmation repositories, the preferences data source, and two CoroutineDispatchers.
 * The constructor or the static create stores all seven dependencies as Providers, and they are
 * resolved only when get runs, which then delegates to newInstance. newInstance calls the
 * OrdersSynchronizer constructor, so the argument order is fixed there once. The repositories come
 * from providers, so whether the synchronizer sees the same repository objects as other consumers
 * depends on how those providers are scoped.
 */
package pt.xd.kitchendisplay.data.sync;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

import pt.xd.kitchendisplay.data.local.PreferencesDataSource;
import pt.xd.kitchendisplay.data.repository.CompletedOrderRepository;
import pt.xd.kitchendisplay.data.repository.OrdersRepository;
import pt.xd.kitchendisplay.data.repository.TransferConfirmationRepository;

public final class OrdersSynchronizer_Factory implements Factory<OrdersSynchronizer> {
  private final Provider<Context> contextProvider;

  private final Provider<OrdersRepository> ordersRepositoryProvider;

  private final Provider<CompletedOrderRepository> completedOrderRepositoryProvider;

  private final Provider<TransferConfirmationRepository> transferConfirmationRepositoryProvider;

  private final Provider<PreferencesDataSource> preferencesDataSourceProvider;

  /**
   * The default and main dispatcher providers share the type Provider<CoroutineDispatcher>, so
   * swapping them in a constructor or create call would still compile. Only the parameter position
   * keeps them apart.
   */
  private final Provider<CoroutineDispatcher> defaultDispatcherProvider;

  private final Provider<CoroutineDispatcher> mainDispatcherProvider;

  public OrdersSynchronizer_Factory(Provider<Context> contextProvider,
      Provider<OrdersRepository> ordersRepositoryProvider,
      Provider<CompletedOrderRepository> completedOrderRepositoryProvider,
      Provider<TransferConfirmationRepository> transferConfirmationRepositoryProvider,
      Provider<PreferencesDataSource> preferencesDataSourceProvider,
      Provider<CoroutineDispatcher> defaultDispatcherProvider,
      Provider<CoroutineDispatcher> mainDispatcherProvider) {
    this.contextProvider = contextProvider;
    this.ordersRepositoryProvider = ordersRepositoryProvider;
    this.completedOrderRepositoryProvider = completedOrderRepositoryProvider;
    this.transferConfirmationRepositoryProvider = transferConfirmationRepositoryProvider;
    this.preferencesDataSourceProvider = preferencesDataSourceProvider;
    this.defaultDispatcherProvider = defaultDispatcherProvider;
    this.mainDispatcherProvider = mainDispatcherProvider;
  }

  @Override
  public OrdersSynchronizer get() {
    // Providers are resolved left to right in constructor order, default dispatcher before main,
    // and each call returns a new synchronizer.
    return newInstance(contextProvider.get(), ordersRepositoryProvider.get(), completedOrderRepositoryProvider.get(), transferConfirmationRepositoryProvider.get(), preferencesDataSourceProvider.get(), defaultDispatcherProvider.get(), mainDispatcherProvider.get());
  }

  public static OrdersSynchronizer_Factory create(Provider<Context> contextProvider,
      Provider<OrdersRepository> ordersRepositoryProvider,
      Provider<CompletedOrderRepository> completedOrderRepositoryProvider,
      Provider<TransferConfirmationRepository> transferConfirmationRepositoryProvider,
      Provider<PreferencesDataSource> preferencesDataSourceProvider,
      Provider<CoroutineDispatcher> defaultDispatcherProvider,
      Provider<CoroutineDispatcher> mainDispatcherProvider) {
    return new OrdersSynchronizer_Factory(contextProvider, ordersRepositoryProvider, completedOrderRepositoryProvider, transferConfirmationRepositoryProvider, preferencesDataSourceProvider, defaultDispatcherProvider, mainDispatcherProvider);
  }

  public static OrdersSynchronizer newInstance(Context context,
      OrdersRepository ordersRepository, CompletedOrderRepository completedOrderRepository,
      TransferConfirmationRepository transferConfirmationRepository,
      PreferencesDataSource preferencesDataSource, CoroutineDispatcher defaultDispatcher,
      CoroutineDispatcher mainDispatcher) {
    return new OrdersSynchronizer(context, ordersRepository, completedOrderRepository, transferConfirmationRepository, preferencesDataSource, defaultDispatcher, mainDispatcher);
  }
}
