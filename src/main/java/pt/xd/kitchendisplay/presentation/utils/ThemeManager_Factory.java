/*
 * Builds ThemeManager instances for Dagger from a provider of PreferencesDataSource. The provider
 * is stored at construction and queried again on every get. Each call therefore constructs a new
 * ThemeManager with whatever the provider returns at that moment. newInstance is the direct
 * constructor path and works without a provider, while create is equivalent to calling the
 * constructor.
 */
package pt.xd.kitchendisplay.presentation.utils;

import dagger.internal.Factory;

import javax.inject.Provider;

import pt.xd.kitchendisplay.data.local.PreferencesDataSource;

public final class ThemeManager_Factory implements Factory<ThemeManager> {
  private final Provider<PreferencesDataSource> preferencesDataSourceProvider;

  public ThemeManager_Factory(Provider<PreferencesDataSource> preferencesDataSourceProvider) {
    this.preferencesDataSourceProvider = preferencesDataSourceProvider;
  }

  @Override
  public ThemeManager get() {
    return newInstance(preferencesDataSourceProvider.get());
  }

  public static ThemeManager_Factory create(
      Provider<PreferencesDataSource> preferencesDataSourceProvider) {
    return new ThemeManager_Factory(preferencesDataSourceProvider);
  }

  public static ThemeManager newInstance(PreferencesDataSource preferencesDataSource) {
    return new ThemeManager(preferencesDataSource);
  }
}
