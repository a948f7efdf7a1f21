/*
 * Creates PendingOperationsRepository instances from providers for SharedPreferences, Gson and a
 * CoroutineDispatcher, resolving all three only when get is called. create wraps the providers,
 * and newInstance passes values that are already resolved straight to the constructor.
 */
package pt.xd.kitchendisplay.data.repository;

import android.content.SharedPreferences;

import com.google.gson.Gson;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

public final class PendingOperationsRepository_Factory implements Factory<PendingOperationsRepository> {
  private final Provider<SharedPreferences> prefsProvider;

  private final Provider<Gson> gsonProvider;

  /**
   * Only the parameter name marks this dispatcher as the io dispatcher. The type alone does not
   * set it apart from other CoroutineDispatcher bindings, so the provider wired in here decides
   * which dispatcher the repository receives.
   */
  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  public PendingOperationsRepository_Factory(Provider<SharedPreferences> prefsProvider,
      Provider<Gson> gsonProvider, Provider<CoroutineDispatcher> ioDispatcherProvider) {
    this.prefsProvider = prefsProvider;
    this.gsonProvider = gsonProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  @Override
  public PendingOperationsRepository get() {
    return newInstance(prefsProvider.get(), gsonProvider.get(), ioDispatcherProvider.get());
  }

  public static PendingOperationsRepository_Factory create(Provider<SharedPreferences> prefsProvider,
      Provider<Gson> gsonProvider, Provider<CoroutineDispatcher> ioDispatcherProvider) {
    return new PendingOperationsRepository_Factory(prefsProvider, gsonProvider, ioDispatcherProvider);
  }

  public static PendingOperationsRepository newInstance(SharedPreferences prefs, Gson gson,
      CoroutineDispatcher ioDispatcher) {
    return new PendingOperationsRepository(prefs, gson, ioDispatcher);
  }
}
