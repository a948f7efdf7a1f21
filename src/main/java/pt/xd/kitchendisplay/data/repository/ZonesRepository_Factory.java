/*
 * Builds ZonesRepository objects whose sole dependency is a CoroutineDispatcher. The dispatcher is
 * held as a Provider and resolved again on every get call.
 */
package pt.xd.kitchendisplay.data.repository;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

public final class ZonesRepository_Factory implements Factory<ZonesRepository> {
  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  public ZonesRepository_Factory(Provider<CoroutineDispatcher> ioDispatcherProvider) {
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  @Override
  public ZonesRepository get() {
    return newInstance(ioDispatcherProvider.get());
  }

  public static ZonesRepository_Factory create(
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    return new ZonesRepository_Factory(ioDispatcherProvider);
  }

  /**
   * Within this class, only this method invokes the ZonesRepository constructor, and both get and
   * outside callers go through it.
   */
  public static ZonesRepository newInstance(CoroutineDispatcher ioDispatcher) {
    return new ZonesRepository(ioDispatcher);
  }
}
