/*
 * Assembles a HandleSyncDeleteUseCase from an orders repository, a preferences data source and a
 * sync event sequence tracker. The factory only stores the three providers. Each get resolves all
 * three and passes them to newInstance, which calls the constructor, so every get yields a fresh
 * use case. Whether the dependencies are shared between calls is left to the providers themselves.
 */
package pt.xd.kitchendisplay.domain.sync;

import dagger.internal.Factory;

import javax.inject.Provider;

import pt.xd.kitchendisplay.data.local.PreferencesDataSource;
import pt.xd.kitchendisplay.data.repository.OrdersRepository;

public final class HandleSyncDeleteUseCase_Factory implements Factory<HandleSyncDeleteUseCase> {
  private final Provider<OrdersRepository> ordersRepositoryProvider;

  private final Provider<PreferencesDataSource> preferencesDataSourceProvider;

  private final Provider<SyncEventSequenceTracker> sequenceTrackerProvider;

  public HandleSyncDeleteUseCase_Factory(Provider<OrdersRepository> ordersRepositoryProvider,
      Provider<PreferencesDataSource> preferencesDataSourceProvider,
      Provider<SyncEventSequenceTracker> sequenceTrackerProvider) {
    this.ordersRepositoryProvider = ordersRepositoryProvider;
    this.preferencesDataSourceProvider = preferencesDataSourceProvider;
    this.sequenceTrackerProvider = sequenceTrackerProvider;
  }

  @Override
  public HandleSyncDeleteUseCase get() {
    // Java evaluates arguments left to right, so the repository provider is asked first, then
    // preferences, then the tracker.
    return newInstance(ordersRepositoryProvider.get(), preferencesDataSourceProvider.get(), sequenceTrackerProvider.get());
  }

  public static HandleSyncDeleteUseCase_Factory create(
      Provider<OrdersRepository> ordersRepositoryProvider,
      Provider<PreferencesDataSource> preferencesDataSourceProvider,
      Provider<SyncEventSequenceTracker> sequenceTrackerProvider) {
    return new HandleSyncDeleteUseCase_Factory(ordersRepositoryProvider, preferencesDataSourceProvider, sequenceTrackerProvider);
  }

  /**
   * Builds the use case from dependencies that are already resolved, without any provider.
   */
  public static HandleSyncDeleteUseCase newInstance(OrdersRepository ordersRepository,
      PreferencesDataSource preferencesDataSource, SyncEventSequenceTracker sequenceTracker) {
    return new HandleSyncDeleteUseCase(ordersRepository, preferencesDataSource, sequenceTracker);
  }
}
