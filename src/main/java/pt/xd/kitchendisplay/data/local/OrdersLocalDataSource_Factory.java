/*
 * Builds OrdersLocalDataSource objects from three injected providers for the preferences store,
 * Gson and the I/O coroutine dispatcher. The constructor and create() only keep the providers;
 * nothing is resolved until get(), which pulls one value from each and passes them to
 * newInstance().
 */
package pt.xd.kitchendisplay.data.local;

import android.content.SharedPreferences;

import com.google.gson.Gson;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

public final class OrdersLocalDataSource_Factory implements Factory<OrdersLocalDataSource> {
  /**
   * Providers are held instead of their values, so each get() resolves its dependencies again.
   */
  private final Provider<SharedPreferences> prefsProvider;

  private final Provider<Gson> gsonProvider;

  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  public OrdersLocalDataSource_Factory(Provider<SharedPreferences> prefsProvider,
      Provider<Gson> gsonProvider, Provider<CoroutineDispatcher> ioDispatcherProvider) {
    this.prefsProvider = prefsProvider;
    this.gsonProvider = gsonProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  @Override
  public OrdersLocalDataSource get() {
    // Arguments resolve left to right (preferences, Gson, dispatcher), and every call builds a new
    // object.
    return newInstance(prefsProvider.get(), gsonProvider.get(), ioDispatcherProvider.get());
  }

  public static OrdersLocalDataSource_Factory create(Provider<SharedPreferences> prefsProvider,
      Provider<Gson> gsonProvider, Provider<CoroutineDispatcher> ioDispatcherProvider) {
    return new OrdersLocalDataSource_Factory(prefsProvider, gsonProvider, ioDispatcherProvider);
  }

  /**
   * Direct construction path for callers that already hold all three values, skipping the
   * providers.
   */
  public static OrdersLocalDataSource newInstance(SharedPreferences prefs, Gson gson,
      CoroutineDispatcher ioDispatcher) {
    return new OrdersLocalDataSource(prefs, gson, ioDispatcher);
  }
}
