/*
 * Wires a ConfirmTransferUseCase from the orders and transfer confirmation repositories, the
 * transfer conflict detector, an Android Context and the I/O coroutine dispatcher. The constructor
 * and create only keep the five providers. Nothing is resolved until get, which asks each provider
 * once per call and hands the values to newInstance. newInstance is the only place the use case
 * constructor is called. A change to that constructor's parameters must therefore be mirrored in
 * the fields, in both factory signatures and in the get call, all in the same order.
 */
package pt.xd.kitchendisplay.domain.usecase;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

import pt.xd.kitchendisplay.data.repository.OrdersRepository;
import pt.xd.kitchendisplay.data.repository.TransferConfirmationRepository;
import pt.xd.kitchendisplay.domain.utils.TransferConflictDetector;

public final class ConfirmTransferUseCase_Factory implements Factory<ConfirmTransferUseCase> {
  private final Provider<OrdersRepository> ordersRepositoryProvider;

  private final Provider<TransferConfirmationRepository> transferConfirmationRepositoryProvider;

  private final Provider<TransferConflictDetector> transferConflictDetectorProvider;

  private final Provider<Context> contextProvider;

  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  public ConfirmTransferUseCase_Factory(Provider<OrdersRepository> ordersRepositoryProvider,
      Provider<TransferConfirmationRepository> transferConfirmationRepositoryProvider,
      Provider<TransferConflictDetector> transferConflictDetectorProvider,
      Provider<Context> contextProvider, Provider<CoroutineDispatcher> ioDispatcherProvider) {
    this.ordersRepositoryProvider = ordersRepositoryProvider;
    this.transferConfirmationRepositoryProvider = transferConfirmationRepositoryProvider;
    this.transferConflictDetectorProvider = transferConflictDetectorProvider;
    this.contextProvider = contextProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  @Override
  public ConfirmTransferUseCase get() {
    // Arguments are evaluated left to right, so dependencies are resolved in constructor order,
    // from the orders repository first to the dispatcher last. If a provider throws, the providers
    // after it are never asked and no use case is built.
    return newInstance(ordersRepositoryProvider.get(), transferConfirmationRepositoryProvider.get(), transferConflictDetectorProvider.get(), contextProvider.get(), ioDispatcherProvider.get());
  }

  public static ConfirmTransferUseCase_Factory create(
      Provider<OrdersRepository> ordersRepositoryProvider,
      Provider<TransferConfirmationRepository> transferConfirmationRepositoryProvider,
      Provider<TransferConflictDetector> transferConflictDetectorProvider,
      Provider<Context> contextProvider, Provider<CoroutineDispatcher> ioDispatcherProvider) {
    return new ConfirmTransferUseCase_Factory(ordersRepositoryProvider, transferConfirmationRepositoryProvider, transferConflictDetectorProvider, contextProvider, ioDispatcherProvider);
  }

  /**
   * Callable directly with ready-made instances, which bypasses the providers entirely.
   */
  public static ConfirmTransferUseCase newInstance(OrdersRepository ordersRepository,
      TransferConfirmationRepository transferConfirmationRepository,
      TransferConflictDetector transferConflictDetector, Context context,
      CoroutineDispatcher ioDispatcher) {
    return new ConfirmTransferUseCase(ordersRepository, transferConfirmationRepository, transferConflictDetector, context, ioDispatcher);
  }
}
