/*
 * Builds ColorArticlesByTimeViewModel instances for Dagger from a provider of SettingsManager. The
 * constructor and create only store the provider. Each get resolves a SettingsManager and hands it
 * to newInstance, so every call produces a new view model. newInstance calls the
 * ColorArticlesByTimeViewModel constructor directly and can be used without a provider.
 */
package pt.xd.kitchendisplay.presentation.viewmodel;

import dagger.internal.Factory;

import javax.inject.Provider;

import pt.xd.kitchendisplay.presentation.utils.SettingsManager;

public final class ColorArticlesByTimeViewModel_Factory implements Factory<ColorArticlesByTimeViewModel> {
  private final Provider<SettingsManager> settingsManagerProvider;

  public ColorArticlesByTimeViewModel_Factory(
      Provider<SettingsManager> settingsManagerProvider) {
    this.settingsManagerProvider = settingsManagerProvider;
  }

  @Override
  public ColorArticlesByTimeViewModel get() {
    return newInstance(settingsManagerProvider.get());
  }

  public static ColorArticlesByTimeViewModel_Factory create(
      Provider<SettingsManager> settingsManagerProvider) {
    return new ColorArticlesByTimeViewModel_Factory(settingsManagerProvider);
  }

  public static ColorArticlesByTimeViewModel newInstance(SettingsManager settingsManager) {
    return new ColorArticlesByTimeViewModel(settingsManager);
  }
}
