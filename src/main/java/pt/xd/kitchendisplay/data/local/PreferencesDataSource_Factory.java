/*
 * Builds PreferencesDataSource objects from four injected providers: an Android Context, the
 * preferences store, Gson and the I/O coroutine dispatcher. The constructor and create() only
 * store the providers; get() resolves one value from each and passes them to newInstance(), so
 * lookups happen per call rather than when the factory is made.
 */
package pt.xd.kitchendisplay.data.local;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

public final class PreferencesDataSource_Factory implements Factory<PreferencesDataSource> {
  /**
   * Context comes first, matching the parameter order of the PreferencesDataSource constructor.
   */
  private final Provider<Context> contextProvider;

  private final Provider<SharedPreferences> prefsProvider;

  private final Provider<Gson> gsonProvider;

  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  public PreferencesDataSource_Factory(Provider<Context> contextProvider,
      Provider<SharedPreferences> prefsProvider, Provider<Gson> gsonProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    this.contextProvider = contextProvider;
    this.prefsProvider = prefsProvider;
    this.gsonProvider = gsonProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  @Override
  public PreferencesDataSource get() {
    // Resolves in argument order (Context, preferences, Gson, then dispatcher) and constructs a
    // new PreferencesDataSource each time.
    return newInstance(contextProvider.get(), prefsProvider.get(), gsonProvider.get(), ioDispatcherProvider.get());
  }

  /**
   * Static entry point equivalent to calling the constructor with the same four providers.
   */
  public static PreferencesDataSource_Factory create(Provider<Context> contextProvider,
      Provider<SharedPreferences> prefsProvider, Provider<Gson> gsonProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    return new PreferencesDataSource_Factory(contextProvider, prefsProvider, gsonProvider, ioDispatcherProvider);
  }

  /**
   * Usable directly when all four values are already at hand, bypassing the providers entirely.
   */
  public static PreferencesDataSource newInstance(Context context, SharedPreferences prefs, Gson gson,
      CoroutineDispatcher ioDispatcher) {
    return new PreferencesDataSource(context, prefs, gson, ioDispatcher);
  }
}
