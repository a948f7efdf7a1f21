/*
 * Builds UIPreferencesDataSource objects from three injected providers for the preferences store,
 * Gson and the I/O coroutine dispatcher. The factory only stores the providers; get() resolves one
 * value from each and forwards them to newInstance().
 */
package pt.xd.kitchendisplay.data.local;

import android.content.SharedPreferences;

import com.google.gson.Gson;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

public final class UIPreferencesDataSource_Factory implements Factory<UIPreferencesDataSource> {
  /**
   * Providers are stored rather than values, deferring every lookup until get() runs.
   */
  private final Provider<SharedPreferences> prefsProvider;

  private final Provider<Gson> gsonProvider;

  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  public UIPreferencesDataSource_Factory(Provider<SharedPreferences> prefsProvider,
      Provider<Gson> gsonProvider, Provider<CoroutineDispatcher> ioDispatcherProvider) {
    this.prefsProvider = prefsProvider;
    this.gsonProvider = gsonProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  @Override
  public UIPreferencesDataSource get() {
    // Each call resolves preferences, then Gson, then the dispatcher, and constructs a new
    // UIPreferencesDataSource.
    return newInstance(prefsProvider.get(), gsonProvider.get(), ioDispatcherProvider.get());
  }

  public static UIPreferencesDataSource_Factory create(Provider<SharedPreferences> prefsProvider,
      Provider<Gson> gsonProvider, Provider<CoroutineDispatcher> ioDispatcherProvider) {
    return new UIPreferencesDataSource_Factory(prefsProvider, gsonProvider, ioDispatcherProvider);
  }

  /**
   * Bypasses the providers when the caller already holds the three dependencies.
   */
  public static UIPreferencesDataSource newInstance(SharedPreferences prefs, Gson gson,
      CoroutineDispatcher ioDispatcher) {
    return new UIPreferencesDataSource(prefs, gson, ioDispatcher);
  }
}
