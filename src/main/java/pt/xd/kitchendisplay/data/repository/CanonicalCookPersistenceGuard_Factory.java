/*
 * Builds CanonicalCookPersistenceGuard objects for Dagger. It holds a Provider for the orders
 * repository and resolves it only when get is called, so creating the factory fetches no
 * repository.
 */
package pt.xd.kitchendisplay.data.repository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CanonicalCookPersistenceGuard_Factory implements Factory<CanonicalCookPersistenceGuard> {
  private final Provider<IOrdersRepository> ordersRepositoryProvider;

  public CanonicalCookPersistenceGuard_Factory(
      Provider<IOrdersRepository> ordersRepositoryProvider) {
    this.ordersRepositoryProvider = ordersRepositoryProvider;
  }

  @Override
  public CanonicalCookPersistenceGuard get() {
    // Each call resolves the provider again and constructs a new guard, because this class caches
    // no instance.
    return newInstance(ordersRepositoryProvider.get());
  }

  public static CanonicalCookPersistenceGuard_Factory create(
      Provider<IOrdersRepository> ordersRepositoryProvider) {
    return new CanonicalCookPersistenceGuard_Factory(ordersRepositoryProvider);
  }

  public static CanonicalCookPersistenceGuard newInstance(IOrdersRepository ordersRepository) {
    return new CanonicalCookPersistenceGuard(ordersRepository);
  }
}
