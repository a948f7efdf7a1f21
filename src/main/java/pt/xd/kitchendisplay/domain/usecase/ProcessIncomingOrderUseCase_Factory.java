/*
 * Builds a ProcessIncomingOrderUseCase from seven dependencies: the orders, transfer confirmation
 * and DirectAnulationBadge repositories, the preferences data source, the transfer conflict
 * detector, the I/O coroutine dispatcher and a ResyncCursorAdvancer. Construction and create
 * merely store the providers. get resolves all seven on every call and passes them to newInstance,
 * which is the only caller of the use case constructor. Each get therefore returns a new use case,
 * and whether its dependencies are shared across calls depends on the providers supplied.
 */
package pt.xd.kitchendisplay.domain.usecase;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

import pt.xd.kitchendisplay.data.local.PreferencesDataSource;
import pt.xd.kitchendisplay.data.repository.DirectAnulationBadgeRepository;
import pt.xd.kitchendisplay.data.repository.OrdersRepository;
import pt.xd.kitchendisplay.data.repository.TransferConfirmationRepository;
import pt.xd.kitchendisplay.domain.sync.ResyncCursorAdvancer;
import pt.xd.kitchendisplay.domain.utils.TransferConflictDetector;

public final class ProcessIncomingOrderUseCase_Factory implements Factory<ProcessIncomingOrderUseCase> {
  private final Provider<OrdersRepository> ordersRepositoryProvider;

  private final Provider<PreferencesDataSource> preferencesDataSourceProvider;

  private final Provider<TransferConflictDetector> transferConflictDetectorProvider;

  private final Provider<TransferConfirmationRepository> transferConfirmationRepositoryProvider;

  private final Provider<DirectAnulationBadgeRepository> directAnulationBadgeRepositoryProvider;

  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  /**
   * The field is named resyncCursorProvider, while the matching newInstance parameter is
   * resyncCursorAdvancer. Both carry the same ResyncCursorAdvancer dependency, in the last
   * position.
   */
  private final Provider<ResyncCursorAdvancer> resyncCursorProvider;

  /**
   * The parameters are listed in the exact order in which the use case constructor takes its
   * arguments, and get and newInstance follow that order positionally. Adding a dependency means
   * inserting it at the same position in every signature and call.
   */
  public ProcessIncomingOrderUseCase_Factory(Provider<OrdersRepository> ordersRepositoryProvider,
      Provider<PreferencesDataSource> preferencesDataSourceProvider,
      Provider<TransferConflictDetector> transferConflictDetectorProvider,
      Provider<TransferConfirmationRepository> transferConfirmationRepositoryProvider,
      Provider<DirectAnulationBadgeRepository> directAnulationBadgeRepositoryProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider,
      Provider<ResyncCursorAdvancer> resyncCursorProvider) {
    this.ordersRepositoryProvider = ordersRepositoryProvider;
    this.preferencesDataSourceProvider = preferencesDataSourceProvider;
    this.transferConflictDetectorProvider = transferConflictDetectorProvider;
    this.transferConfirmationRepositoryProvider = transferConfirmationRepositoryProvider;
    this.directAnulationBadgeRepositoryProvider = directAnulationBadgeRepositoryProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
    this.resyncCursorProvider = resyncCursorProvider;
  }

  @Override
  public ProcessIncomingOrderUseCase get() {
    // With seven arguments evaluated left to right, the orders repository provider is queried
    // first and the resync cursor provider last. If any get throws, the later providers are not
    // called and no use case is built.
    return newInstance(ordersRepositoryProvider.get(), preferencesDataSourceProvider.get(), transferConflictDetectorProvider.get(), transferConfirmationRepositoryProvider.get(), directAnulationBadgeRepositoryProvider.get(), ioDispatcherProvider.get(), resyncCursorProvider.get());
  }

  public static ProcessIncomingOrderUseCase_Factory create(
      Provider<OrdersRepository> ordersRepositoryProvider,
      Provider<PreferencesDataSource> preferencesDataSourceProvider,
      Provider<TransferConflictDetector> transferConflictDetectorProvider,
      Provider<TransferConfirmationRepository> transferConfirmationRepositoryProvider,
      Provider<DirectAnulationBadgeRepository> directAnulationBadgeRepositoryProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider,
      Provider<ResyncCursorAdvancer> resyncCursorProvider) {
    return new ProcessIncomingOrderUseCase_Factory(ordersRepositoryProvider, preferencesDataSourceProvider, transferConflictDetectorProvider, transferConfirmationRepositoryProvider, directAnulationBadgeRepositoryProvider, ioDispatcherProvider, resyncCursorProvider);
  }

  /**
   * Static entry point that constructs the use case from already resolved instances, without going
   * through providers.
   */
  public static ProcessIncomingOrderUseCase newInstance(OrdersRepository ordersRepository,
      PreferencesDataSource preferencesDataSource,
      TransferConflictDetector transferConflictDetector,
      TransferConfirmationRepository transferConfirmationRepository,
      DirectAnulationBadgeRepository directAnulationBadgeRepository,
      CoroutineDispatcher ioDispatcher, ResyncCursorAdvancer resyncCursorAdvancer) {
    return new ProcessIncomingOrderUseCase(ordersRepository, preferencesDataSource, transferConflictDetector, transferConfirmationRepository, directAnulationBadgeRepository, ioDispatcher, resyncCursorAdvancer);
  }
}
