/*
 * Builds ResponsibleCookLocalStore objects from three injected providers for the preferences
 * store, Gson and the I/O coroutine dispatcher. Creating the factory only records the providers;
 * each get() then resolves all three and hands them to newInstance(), which calls the store's
 * constructor.
 */
package pt.xd.kitchendisplay.data.local;

import android.content.SharedPreferences;

import com.google.gson.Gson;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

public final class ResponsibleCookLocalStore_Factory implements Factory<ResponsibleCookLocalStore> {
  /**
   * Kept as a provider so the preferences instance is requested at get() time, not at factory
   * construction.
   */
  private final Provider<SharedPreferences> prefsProvider;

  private final Provider<Gson> gsonProvider;

  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  public ResponsibleCookLocalStore_Factory(Provider<SharedPreferences> prefsProvider,
      Provider<Gson> gsonProvider, Provider<CoroutineDispatcher> ioDispatcherProvider) {
    this.prefsProvider = prefsProvider;
    this.gsonProvider = gsonProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  @Override
  public ResponsibleCookLocalStore get() {
    // The three providers are queried in order (preferences, Gson, dispatcher), and a fresh store
    // is returned per call.
    return newInstance(prefsProvider.get(), gsonProvider.get(), ioDispatcherProvider.get());
  }

  public static ResponsibleCookLocalStore_Factory create(
      Provider<SharedPreferences> prefsProvider, Provider<Gson> gsonProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    // Same result as the public constructor; offered as a static creation method.
    return new ResponsibleCookLocalStore_Factory(prefsProvider, gsonProvider, ioDispatcherProvider);
  }

  /**
   * Lets a caller build the store from ready values without going through any provider.
   */
  public static ResponsibleCookLocalStore newInstance(SharedPreferences prefs, Gson gson,
      CoroutineDispatcher ioDispatcher) {
    return new ResponsibleCookLocalStore(prefs, gson, ioDispatcher);
  }
}
