/*
 * Builds PendingOperationsProcessor objects from a Context, a PendingOperationsRepository and a
 * CoroutineDispatcher, holding each as a Provider until get is called. get resolves the three in
 * constructor order and passes them to newInstance, which calls the constructor. create is a
 * static way to call this factory's constructor.
 */
package pt.xd.kitchendisplay.data.sync;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

import pt.xd.kitchendisplay.data.repository.PendingOperationsRepository;

public final class PendingOperationsProcessor_Factory implements Factory<PendingOperationsProcessor> {
  private final Provider<Context> contextProvider;

  private final Provider<PendingOperationsRepository> pendingOperationsRepositoryProvider;

  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  /**
   * Constructing the factory only stores providers. The context, repository and dispatcher are not
   * looked up until the first get, and they are looked up again on every later get.
   */
  public PendingOperationsProcessor_Factory(Provider<Context> contextProvider,
      Provider<PendingOperationsRepository> pendingOperationsRepositoryProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    this.contextProvider = contextProvider;
    this.pendingOperationsRepositoryProvider = pendingOperationsRepositoryProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  @Override
  public PendingOperationsProcessor get() {
    return newInstance(contextProvider.get(), pendingOperationsRepositoryProvider.get(), ioDispatcherProvider.get());
  }

  public static PendingOperationsProcessor_Factory create(
      Provider<Context> contextProvider,
      Provider<PendingOperationsRepository> pendingOperationsRepositoryProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    return new PendingOperationsProcessor_Factory(contextProvider, pendingOperationsRepositoryProvider, ioDispatcherProvider);
  }

  public static PendingOperationsProcessor newInstance(Context context,
      PendingOperationsRepository pendingOperationsRepository, CoroutineDispatcher ioDispatcher) {
    return new PendingOperationsProcessor(context, pendingOperationsRepository, ioDispatcher);
  }
}
