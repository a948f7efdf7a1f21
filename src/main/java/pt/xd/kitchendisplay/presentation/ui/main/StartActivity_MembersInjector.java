/*
 * Fills fourteen fields of a StartActivity from Dagger providers. These cover order JSON handling,
 * order sync and storage, network monitoring, pending operations, transfer checks, preferences and
 * two coroutine dispatchers. The providers are fixed at construction, through the constructor or
 * create. Each injectMembers call pulls one value from every provider and stores it through the
 * matching static setter. Because the setters assign the fields directly, each of those
 * StartActivity fields must be visible within this package.
 */
package pt.xd.kitchendisplay.presentation.ui.main;

import com.google.gson.Gson;

import dagger.MembersInjector;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

import pt.xd.kitchendisplay.data.local.PreferencesDataSource;
import pt.xd.kitchendisplay.data.local.UIPreferencesDataSource;
import pt.xd.kitchendisplay.data.repository.CompletedOrderRepository;
import pt.xd.kitchendisplay.data.repository.OrdersRepository;
import pt.xd.kitchendisplay.data.repository.PendingOperationsRepository;
import pt.xd.kitchendisplay.data.repository.TransferConfirmationRepository;
import pt.xd.kitchendisplay.data.sync.NetworkConnectivityMonitor;
import pt.xd.kitchendisplay.data.sync.OrdersSynchronizer;
import pt.xd.kitchendisplay.data.sync.PendingOperationsProcessor;
import pt.xd.kitchendisplay.domain.sync.HandleSyncDeleteUseCase;
import pt.xd.kitchendisplay.domain.utils.TransferConflictDetector;

public final class StartActivity_MembersInjector implements MembersInjector<StartActivity> {
  /**
   * Supplies the Gson stored as orderGson. Any special configuration of that Gson comes from the
   * binding behind this provider, not from this class.
   */
  private final Provider<Gson> orderGsonProvider;

  private final Provider<OrdersSynchronizer> ordersSynchronizerProvider;

  private final Provider<OrdersRepository> ordersRepositoryProvider;

  private final Provider<NetworkConnectivityMonitor> networkConnectivityMonitorProvider;

  private final Provider<PendingOperationsProcessor> pendingOperationsProcessorProvider;

  private final Provider<PendingOperationsRepository> pendingOperationsRepositoryProvider;

  private final Provider<HandleSyncDeleteUseCase> handleSyncDeleteUseCaseProvider;

  private final Provider<TransferConfirmationRepository> transferConfirmationRepositoryProvider;

  private final Provider<CompletedOrderRepository> completedOrderRepositoryProvider;

  private final Provider<PreferencesDataSource> preferencesDataSourceProvider;

  private final Provider<TransferConflictDetector> transferConflictDetectorProvider;

  private final Provider<UIPreferencesDataSource> uiPrefsDataSourceProvider;

  /**
   * The two dispatcher providers share the type CoroutineDispatcher, so only their position in the
   * constructor tells them apart.
   */
  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  private final Provider<CoroutineDispatcher> mainDispatcherProvider;

  /**
   * Only stores the providers, so building this object resolves none of the dependencies until
   * injectMembers runs. Arguments are positional. Swapping ioDispatcherProvider and
   * mainDispatcherProvider would still compile, since both are Provider<CoroutineDispatcher>, but
   * the main dispatcher would end up in ioDispatcher and the reverse.
   */
  public StartActivity_MembersInjector(Provider<Gson> orderGsonProvider,
      Provider<OrdersSynchronizer> ordersSynchronizerProvider,
      Provider<OrdersRepository> ordersRepositoryProvider,
      Provider<NetworkConnectivityMonitor> networkConnectivityMonitorProvider,
      Provider<PendingOperationsProcessor> pendingOperationsProcessorProvider,
      Provider<PendingOperationsRepository> pendingOperationsRepositoryProvider,
      Provider<HandleSyncDeleteUseCase> handleSyncDeleteUseCaseProvider,
      Provider<TransferConfirmationRepository> transferConfirmationRepositoryProvider,
      Provider<CompletedOrderRepository> completedOrderRepositoryProvider,
      Provider<PreferencesDataSource> preferencesDataSourceProvider,
      Provider<TransferConflictDetector> transferConflictDetectorProvider,
      Provider<UIPreferencesDataSource> uiPrefsDataSourceProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider,
      Provider<CoroutineDispatcher> mainDispatcherProvider) {
    this.orderGsonProvider = orderGsonProvider;
    this.ordersSynchronizerProvider = ordersSynchronizerProvider;
    this.ordersRepositoryProvider = ordersRepositoryProvider;
    this.networkConnectivityMonitorProvider = networkConnectivityMonitorProvider;
    this.pendingOperationsProcessorProvider = pendingOperationsProcessorProvider;
    this.pendingOperationsRepositoryProvider = pendingOperationsRepositoryProvider;
    this.handleSyncDeleteUseCaseProvider = handleSyncDeleteUseCaseProvider;
    this.transferConfirmationRepositoryProvider = transferConfirmationRepositoryProvider;
    this.completedOrderRepositoryProvider = completedOrderRepositoryProvider;
    this.preferencesDataSourceProvider = preferencesDataSourceProvider;
    this.transferConflictDetectorProvider = transferConflictDetectorProvider;
    this.uiPrefsDataSourceProvider = uiPrefsDataSourceProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
    this.mainDispatcherProvider = mainDispatcherProvider;
  }

  /**
   * Takes parameters in the same positional order as the constructor and passes every argument to
   * it unchanged.
   */
  public static MembersInjector<StartActivity> create(Provider<Gson> orderGsonProvider,
      Provider<OrdersSynchronizer> ordersSynchronizerProvider,
      Provider<OrdersRepository> ordersRepositoryProvider,
      Provider<NetworkConnectivityMonitor> networkConnectivityMonitorProvider,
      Provider<PendingOperationsProcessor> pendingOperationsProcessorProvider,
      Provider<PendingOperationsRepository> pendingOperationsRepositoryProvider,
      Provider<HandleSyncDeleteUseCase> handleSyncDeleteUseCaseProvider,
      Provider<TransferConfirmationRepository> transferConfirmationRepositoryProvider,
      Provider<CompletedOrderRepository> completedOrderRepositoryProvider,
      Provider<PreferencesDataSource> preferencesDataSourceProvider,
      Provider<TransferConflictDetector> transferConflictDetectorProvider,
      Provider<UIPreferencesDataSource> uiPrefsDataSourceProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider,
      Provider<CoroutineDispatcher> mainDispatcherProvider) {
    return new StartActivity_MembersInjector(orderGsonProvider, ordersSynchronizerProvider, ordersRepositoryProvider, networkConnectivityMonitorProvider, pendingOperationsProcessorProvider, pendingOperationsRepositoryProvider, handleSyncDeleteUseCaseProvider, transferConfirmationRepositoryProvider, completedOrderRepositoryProvider, preferencesDataSourceProvider, transferConflictDetectorProvider, uiPrefsDataSourceProvider, ioDispatcherProvider, mainDispatcherProvider);
  }

  /**
   * Calls get() on each of the fourteen providers once per call and assigns the results in the
   * order shown, from orderGson to mainDispatcher. Whether a call yields a fresh or a shared
   * object depends on each binding. If any get() throws, the exception propagates and every field
   * later in the sequence keeps its earlier value. Calling this twice on one activity replaces
   * every field with the second round's values.
   */
  @Override
  public void injectMembers(StartActivity instance) {
    injectOrderGson(instance, orderGsonProvider.get());
    injectOrdersSynchronizer(instance, ordersSynchronizerProvider.get());
    injectOrdersRepository(instance, ordersRepositoryProvider.get());
    injectNetworkConnectivityMonitor(instance, networkConnectivityMonitorProvider.get());
    injectPendingOperationsProcessor(instance, pendingOperationsProcessorProvider.get());
    injectPendingOperationsRepository(instance, pendingOperationsRepositoryProvider.get());
    injectHandleSyncDeleteUseCase(instance, handleSyncDeleteUseCaseProvider.get());
    injectTransferConfirmationRepository(instance, transferConfirmationRepositoryProvider.get());
    injectCompletedOrderRepository(instance, completedOrderRepositoryProvider.get());
    injectPreferencesDataSource(instance, preferencesDataSourceProvider.get());
    injectTransferConflictDetector(instance, transferConflictDetectorProvider.get());
    injectUiPrefsDataSource(instance, uiPrefsDataSourceProvider.get());
    injectIoDispatcher(instance, ioDispatcherProvider.get());
    injectMainDispatcher(instance, mainDispatcherProvider.get());
  }

  /**
   * Each static setter writes one field with no null check, so passing null leaves that field
   * null. injectMembers goes through these setters rather than assigning the fields itself.
   */
  public static void injectOrderGson(StartActivity instance, Gson orderGson) {
    instance.orderGson = orderGson;
  }

  public static void injectOrdersSynchronizer(StartActivity instance,
      OrdersSynchronizer ordersSynchronizer) {
    instance.ordersSynchronizer = ordersSynchronizer;
  }

  /**
   * Here the field takes the concrete OrdersRepository type, while ComposeOrderDialog receives the
   * IOrdersRepository interface.
   */
  public static void injectOrdersRepository(StartActivity instance,
      OrdersRepository ordersRepository) {
    instance.ordersRepository = ordersRepository;
  }

  public static void injectNetworkConnectivityMonitor(StartActivity instance,
      NetworkConnectivityMonitor networkConnectivityMonitor) {
    instance.networkConnectivityMonitor = networkConnectivityMonitor;
  }

  public static void injectPendingOperationsProcessor(StartActivity instance,
      PendingOperationsProcessor pendingOperationsProcessor) {
    instance.pendingOperationsProcessor = pendingOperationsProcessor;
  }

  public static void injectPendingOperationsRepository(StartActivity instance,
      PendingOperationsRepository pendingOperationsRepository) {
    instance.pendingOperationsRepository = pendingOperationsRepository;
  }

  public static void injectHandleSyncDeleteUseCase(StartActivity instance,
      HandleSyncDeleteUseCase handleSyncDeleteUseCase) {
    instance.handleSyncDeleteUseCase = handleSyncDeleteUseCase;
  }

  public static void injectTransferConfirmationRepository(StartActivity instance,
      TransferConfirmationRepository transferConfirmationRepository) {
    instance.transferConfirmationRepository = transferConfirmationRepository;
  }

  public static void injectCompletedOrderRepository(StartActivity instance,
      CompletedOrderRepository completedOrderRepository) {
    instance.completedOrderRepository = completedOrderRepository;
  }

  public static void injectPreferencesDataSource(StartActivity instance,
      PreferencesDataSource preferencesDataSource) {
    instance.preferencesDataSource = preferencesDataSource;
  }

  public static void injectTransferConflictDetector(StartActivity instance,
      TransferConflictDetector transferConflictDetector) {
    instance.transferConflictDetector = transferConflictDetector;
  }

  public static void injectUiPrefsDataSource(StartActivity instance,
      UIPreferencesDataSource uiPrefsDataSource) {
    instance.uiPrefsDataSource = uiPrefsDataSource;
  }

  /**
   * Sets the field that injectMembers fills from ioDispatcherProvider. The type alone does not
   * distinguish it from mainDispatcher.
   */
  public static void injectIoDispatcher(StartActivity instance, CoroutineDispatcher ioDispatcher) {
    instance.ioDispatcher = ioDispatcher;
  }

  /**
   * Sets the dispatcher taken from mainDispatcherProvider, the last field injectMembers assigns.
   */
  public static void injectMainDispatcher(StartActivity instance,
      CoroutineDispatcher mainDispatcher) {
    instance.mainDispatcher = mainDispatcher;
  }
}
