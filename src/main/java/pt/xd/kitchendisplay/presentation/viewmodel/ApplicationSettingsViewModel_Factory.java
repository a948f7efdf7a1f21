/*
 * Builds ApplicationSettingsViewModel instances for Dagger from a provider of SettingsManager. The
 * constructor and create only store the provider. Each get asks the provider for a SettingsManager
 * and passes it to newInstance, so every call returns a new view model. newInstance calls the
 * ApplicationSettingsViewModel constructor directly and can be used without a provider.
 */
package pt.xd.kitchendisplay.presentation.viewmodel;

import dagger.internal.Factory;

import javax.inject.Provider;

import pt.xd.kitchendisplay.presentation.utils.SettingsManager;

public final class ApplicationSettingsViewModel_Factory implements Factory<ApplicationSettingsViewModel> {
  private final Provider<SettingsManager> settingsManagerProvider;

  public ApplicationSettingsViewModel_Factory(Provider<SettingsManager> settingsManagerProvider) {
    this.settingsManagerProvider = settingsManagerProvider;
  }

  @Override
  public ApplicationSettingsViewModel get() {
    return newInstance(settingsManagerProvider.get());
  }

  public static ApplicationSettingsViewModel_Factory create(
      Provider<SettingsManager> settingsManagerProvider) {
    return new ApplicationSettingsViewModel_Factory(settingsManagerProvider);
  }

  public static ApplicationSettingsViewModel newInstance(SettingsManager settingsManager) {
    return new ApplicationSettingsViewModel(settingsManager);
  }
}
