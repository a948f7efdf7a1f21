/*
 * Supplies DirectAnulationBadgeRepository instances through Dagger's Factory interface. It stores
 * providers for SharedPreferences and Gson and resolves both on each get call. create builds the
 * factory from providers, while newInstance accepts resolved values, so callers that already hold
 * them skip the providers.
 */
package pt.xd.kitchendisplay.data.repository;

import android.content.SharedPreferences;

import com.google.gson.Gson;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DirectAnulationBadgeRepository_Factory implements Factory<DirectAnulationBadgeRepository> {
  private final Provider<SharedPreferences> prefsProvider;

  private final Provider<Gson> gsonProvider;

  public DirectAnulationBadgeRepository_Factory(Provider<SharedPreferences> prefsProvider,
      Provider<Gson> gsonProvider) {
    this.prefsProvider = prefsProvider;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public DirectAnulationBadgeRepository get() {
    // No instance is cached here, so every get constructs a new repository from whatever the two
    // providers return.
    return newInstance(prefsProvider.get(), gsonProvider.get());
  }

  public static DirectAnulationBadgeRepository_Factory create(
      Provider<SharedPreferences> prefsProvider, Provider<Gson> gsonProvider) {
    return new DirectAnulationBadgeRepository_Factory(prefsProvider, gsonProvider);
  }

  public static DirectAnulationBadgeRepository newInstance(SharedPreferences prefs, Gson gson) {
    return new DirectAnulationBadgeRepository(prefs, gson);
  }
}
