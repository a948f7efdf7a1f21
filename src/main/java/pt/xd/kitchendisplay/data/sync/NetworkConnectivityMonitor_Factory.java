/*
 * Creates NetworkConnectivityMonitor instances from an Android Context, a
 * PendingOperationsProcessor and a CoroutineDispatcher, each kept as a Provider until get resolves
 * them. create stores the three providers in a new factory. newInstance passes resolved values to
 * the constructor, so the monitor receives the processor as an object rather than a provider.
 */
package pt.xd.kitchendisplay.data.sync;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

public final class NetworkConnectivityMonitor_Factory implements Factory<NetworkConnectivityMonitor> {
  private final Provider<Context> contextProvider;

  private final Provider<PendingOperationsProcessor> pendingOperationsProcessorProvider;

  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  public NetworkConnectivityMonitor_Factory(Provider<Context> contextProvider,
      Provider<PendingOperationsProcessor> pendingOperationsProcessorProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    this.contextProvider = contextProvider;
    this.pendingOperationsProcessorProvider = pendingOperationsProcessorProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  @Override
  public NetworkConnectivityMonitor get() {
    // Because the processor provider is resolved here, each monitor built by get holds whatever
    // processor that provider yields at that moment. get keeps no reference to earlier monitors.
    return newInstance(contextProvider.get(), pendingOperationsProcessorProvider.get(), ioDispatcherProvider.get());
  }

  public static NetworkConnectivityMonitor_Factory create(
      Provider<Context> contextProvider,
      Provider<PendingOperationsProcessor> pendingOperationsProcessorProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    return new NetworkConnectivityMonitor_Factory(contextProvider, pendingOperationsProcessorProvider, ioDispatcherProvider);
  }

  public static NetworkConnectivityMonitor newInstance(Context context,
      PendingOperationsProcessor pendingOperationsProcessor, CoroutineDispatcher ioDispatcher) {
    return new NetworkConnectivityMonitor(context, pendingOperationsProcessor, ioDispatcher);
  }
}
