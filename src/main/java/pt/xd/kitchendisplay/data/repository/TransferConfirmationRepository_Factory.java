/*
 * Supplies TransferConfirmationRepository instances through Dagger's Factory interface from
 * SharedPreferences and Gson providers. It resolves them on each get call rather than when the
 * factory is built.
 */
package pt.xd.kitchendisplay.data.repository;

import android.content.SharedPreferences;

import com.google.gson.Gson;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TransferConfirmationRepository_Factory implements Factory<TransferConfirmationRepository> {
  private final Provider<SharedPreferences> prefsProvider;

  private final Provider<Gson> gsonProvider;

  public TransferConfirmationRepository_Factory(Provider<SharedPreferences> prefsProvider,
      Provider<Gson> gsonProvider) {
    this.prefsProvider = prefsProvider;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public TransferConfirmationRepository get() {
    return newInstance(prefsProvider.get(), gsonProvider.get());
  }

  public static TransferConfirmationRepository_Factory create(
      Provider<SharedPreferences> prefsProvider, Provider<Gson> gsonProvider) {
    return new TransferConfirmationRepository_Factory(prefsProvider, gsonProvider);
  }

  /**
   * Bypasses providers entirely, so callers holding resolved preferences and Gson get a repository
   * straight from the constructor. get also delegates to this method.
   */
  public static TransferConfirmationRepository newInstance(SharedPreferences prefs, Gson gson) {
    return new TransferConfirmationRepository(prefs, gson);
  }
}
