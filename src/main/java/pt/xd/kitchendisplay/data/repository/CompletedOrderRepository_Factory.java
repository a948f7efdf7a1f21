/*
 * Supplies CompletedOrderRepository instances through Dagger's Factory interface from two
 * providers, SharedPreferences and Gson, which stay unresolved until get runs. The static create
 * wraps the providers in a factory, while newInstance takes values that are already resolved and
 * calls the constructor directly.
 */
package pt.xd.kitchendisplay.data.repository;

import android.content.SharedPreferences;

import com.google.gson.Gson;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CompletedOrderRepository_Factory implements Factory<CompletedOrderRepository> {
  private final Provider<SharedPreferences> prefsProvider;

  private final Provider<Gson> gsonProvider;

  public CompletedOrderRepository_Factory(Provider<SharedPreferences> prefsProvider,
      Provider<Gson> gsonProvider) {
    this.prefsProvider = prefsProvider;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public CompletedOrderRepository get() {
    // Preferences are resolved before Gson, in the same order as the constructor's parameters.
    return newInstance(prefsProvider.get(), gsonProvider.get());
  }

  public static CompletedOrderRepository_Factory create(
      Provider<SharedPreferences> prefsProvider, Provider<Gson> gsonProvider) {
    return new CompletedOrderRepository_Factory(prefsProvider, gsonProvider);
  }

  public static CompletedOrderRepository newInstance(SharedPreferences prefs, Gson gson) {
    return new CompletedOrderRepository(prefs, gson);
  }
}
