/*
 * Fills the ordersRepository and ioDispatcher fields of a ComposeOrderDialog from two Dagger
 * providers. The providers are stored at construction. injectMembers resolves each once and passes
 * the results to the static setters, repository first. The repository is typed as the
 * IOrdersRepository interface, so any binding of that interface can be supplied.
 */
package pt.xd.kitchendisplay.presentation.ui.orders;

import dagger.MembersInjector;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

import pt.xd.kitchendisplay.data.repository.IOrdersRepository;

public final class ComposeOrderDialog_MembersInjector implements MembersInjector<ComposeOrderDialog> {
  private final Provider<IOrdersRepository> ordersRepositoryProvider;

  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  public ComposeOrderDialog_MembersInjector(
      Provider<IOrdersRepository> ordersRepositoryProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    this.ordersRepositoryProvider = ordersRepositoryProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  public static MembersInjector<ComposeOrderDialog> create(
      Provider<IOrdersRepository> ordersRepositoryProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    return new ComposeOrderDialog_MembersInjector(ordersRepositoryProvider, ioDispatcherProvider);
  }

  @Override
  public void injectMembers(ComposeOrderDialog instance) {
    // If the repository provider throws, the next line never runs and ioDispatcher stays unset.
    injectOrdersRepository(instance, ordersRepositoryProvider.get());
    injectIoDispatcher(instance, ioDispatcherProvider.get());
  }

  /**
   * Assigns the field directly, so ComposeOrderDialog must keep it visible within this package.
   */
  public static void injectOrdersRepository(ComposeOrderDialog instance,
      IOrdersRepository ordersRepository) {
    instance.ordersRepository = ordersRepository;
  }

  public static void injectIoDispatcher(ComposeOrderDialog instance,
      CoroutineDispatcher ioDispatcher) {
    instance.ioDispatcher = ioDispatcher;
  }
}
