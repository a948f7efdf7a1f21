/*
 * Builds RefreshTimeConfigViewModel instances for Dagger from two providers, one for a
 * SettingsManager and one for the application Context. The constructor and create only store them.
 * Each get resolves the settings manager first and then the context, and passes both to
 * newInstance. Every call therefore returns a new view model. Since values are passed by position,
 * this order must match the RefreshTimeConfigViewModel constructor: settings manager first, then
 * context.
 */
package pt.xd.kitchendisplay.presentation.viewmodel;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import pt.xd.kitchendisplay.presentation.utils.SettingsManager;

public final class RefreshTimeConfigViewModel_Factory implements Factory<RefreshTimeConfigViewModel> {
  private final Provider<SettingsManager> settingsManagerProvider;

  private final Provider<Context> appContextProvider;

  public RefreshTimeConfigViewModel_Factory(Provider<SettingsManager> settingsManagerProvider,
      Provider<Context> appContextProvider) {
    this.settingsManagerProvider = settingsManagerProvider;
    this.appContextProvider = appContextProvider;
  }

  @Override
  public RefreshTimeConfigViewModel get() {
    return newInstance(settingsManagerProvider.get(), appContextProvider.get());
  }

  public static RefreshTimeConfigViewModel_Factory create(
      Provider<SettingsManager> settingsManagerProvider, Provider<Context> appContextProvider) {
    return new RefreshTimeConfigViewModel_Factory(settingsManagerProvider, appContextProvider);
  }

  public static RefreshTimeConfigViewModel newInstance(SettingsManager settingsManager,
      Context appContext) {
    return new RefreshTimeConfigViewModel(settingsManager, appContext);
  }
}
