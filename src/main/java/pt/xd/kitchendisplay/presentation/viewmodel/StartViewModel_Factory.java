/*
 * Builds StartViewModel instances for Dagger from six providers. They supply the orders
 * repository, the preferences data source, a ProcessIncomingOrderUseCase, Gson, the application
 * Context and a CoroutineDispatcher. The constructor and create only store the providers; get
 * resolves all six on each call and hands them to newInstance, which calls the StartViewModel
 * constructor directly. Values pass by position through the constructor, create, get and
 * newInstance, so the order in all four places must match the view model constructor's parameters.
 */
package pt.xd.kitchendisplay.presentation.viewmodel;

import android.content.Context;

import com.google.gson.Gson;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

import pt.xd.kitchendisplay.data.local.PreferencesDataSource;
import pt.xd.kitchendisplay.data.repository.OrdersRepository;
import pt.xd.kitchendisplay.domain.usecase.ProcessIncomingOrderUseCase;

public final class StartViewModel_Factory implements Factory<StartViewModel> {
  private final Provider<OrdersRepository> ordersRepositoryProvider;

  private final Provider<PreferencesDataSource> preferencesDataSourceProvider;

  private final Provider<ProcessIncomingOrderUseCase> processIncomingOrderUseCaseProvider;

  private final Provider<Gson> gsonProvider;

  private final Provider<Context> appContextProvider;

  /**
   * Dispatcher forwarded to StartViewModel as its default dispatcher; the factory itself never
   * runs anything on it.
   */
  private final Provider<CoroutineDispatcher> defaultDispatcherProvider;

  public StartViewModel_Factory(Provider<OrdersRepository> ordersRepositoryProvider,
      Provider<PreferencesDataSource> preferencesDataSourceProvider,
      Provider<ProcessIncomingOrderUseCase> processIncomingOrderUseCaseProvider,
      Provider<Gson> gsonProvider, Provider<Context> appContextProvider,
      Provider<CoroutineDispatcher> defaultDispatcherProvider) {
    this.ordersRepositoryProvider = ordersRepositoryProvider;
    this.preferencesDataSourceProvider = preferencesDataSourceProvider;
    this.processIncomingOrderUseCaseProvider = processIncomingOrderUseCaseProvider;
    this.gsonProvider = gsonProvider;
    this.appContextProvider = appContextProvider;
    this.defaultDispatcherProvider = defaultDispatcherProvider;
  }

  @Override
  public StartViewModel get() {
    // Every get queries each provider again and passes the results in newInstance's order:
    // repository, preferences, use case, Gson, context, dispatcher. Each call yields a new
    // StartViewModel.
    return newInstance(ordersRepositoryProvider.get(), preferencesDataSourceProvider.get(), processIncomingOrderUseCaseProvider.get(), gsonProvider.get(), appContextProvider.get(), defaultDispatcherProvider.get());
  }

  public static StartViewModel_Factory create(
      Provider<OrdersRepository> ordersRepositoryProvider,
      Provider<PreferencesDataSource> preferencesDataSourceProvider,
      Provider<ProcessIncomingOrderUseCase> processIncomingOrderUseCaseProvider,
      Provider<Gson> gsonProvider, Provider<Context> appContextProvider,
      Provider<CoroutineDispatcher> defaultDispatcherProvider) {
    // create adds nothing beyond the constructor, and no provider is queried until get.
    return new StartViewModel_Factory(ordersRepositoryProvider, preferencesDataSourceProvider, processIncomingOrderUseCaseProvider, gsonProvider, appContextProvider, defaultDispatcherProvider);
  }

  public static StartViewModel newInstance(OrdersRepository ordersRepository,
      PreferencesDataSource preferencesDataSource,
      ProcessIncomingOrderUseCase processIncomingOrderUseCase, Gson gson, Context appContext,
      CoroutineDispatcher defaultDispatcher) {
    return new StartViewModel(ordersRepository, preferencesDataSource, processIncomingOrderUseCase, gson, appContext, defaultDispatcher);
  }
}
