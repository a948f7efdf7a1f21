/*
 * Builds FilterViewModel instances for Dagger from two providers, one for the application Context
 * and one for an IOrdersRepository. The constructor and create only store them. Each get resolves
 * the context first and then the repository, and passes both to newInstance in that same order.
 * Every call therefore yields a new FilterViewModel. Because arguments are passed by position, the
 * order here must match the FilterViewModel constructor's parameters, context before repository.
 */
package pt.xd.kitchendisplay.presentation.viewmodel;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import pt.xd.kitchendisplay.data.repository.IOrdersRepository;

public final class FilterViewModel_Factory implements Factory<FilterViewModel> {
  private final Provider<Context> appContextProvider;

  private final Provider<IOrdersRepository> ordersRepositoryProvider;

  public FilterViewModel_Factory(Provider<Context> appContextProvider,
      Provider<IOrdersRepository> ordersRepositoryProvider) {
    this.appContextProvider = appContextProvider;
    this.ordersRepositoryProvider = ordersRepositoryProvider;
  }

  @Override
  public FilterViewModel get() {
    return newInstance(appContextProvider.get(), ordersRepositoryProvider.get());
  }

  public static FilterViewModel_Factory create(Provider<Context> appContextProvider,
      Provider<IOrdersRepository> ordersRepositoryProvider) {
    return new FilterViewModel_Factory(appContextProvider, ordersRepositoryProvider);
  }

  public static FilterViewModel newInstance(Context appContext,
      IOrdersRepository ordersRepository) {
    return new FilterViewModel(appContext, ordersRepository);
  }
}
