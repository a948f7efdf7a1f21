/*
 * Fills the single uiPrefsDataSource field of a FilterZonesDialogFragment from a Dagger provider.
 * The provider is held from construction. Each injectMembers call resolves it once and passes the
 * value to the static setter, which can also be called on its own.
 */
package pt.xd.kitchendisplay.presentation.ui.filters;

import dagger.MembersInjector;

import javax.inject.Provider;

import pt.xd.kitchendisplay.data.local.UIPreferencesDataSource;

public final class FilterZonesDialogFragment_MembersInjector implements MembersInjector<FilterZonesDialogFragment> {
  private final Provider<UIPreferencesDataSource> uiPrefsDataSourceProvider;

  public FilterZonesDialogFragment_MembersInjector(
      Provider<UIPreferencesDataSource> uiPrefsDataSourceProvider) {
    this.uiPrefsDataSourceProvider = uiPrefsDataSourceProvider;
  }

  public static MembersInjector<FilterZonesDialogFragment> create(
      Provider<UIPreferencesDataSource> uiPrefsDataSourceProvider) {
    return new FilterZonesDialogFragment_MembersInjector(uiPrefsDataSourceProvider);
  }

  @Override
  public void injectMembers(FilterZonesDialogFragment instance) {
    // get() runs on every injection, so each fragment receives whatever the binding yields at that
    // moment, whether a fresh or a shared object.
    injectUiPrefsDataSource(instance, uiPrefsDataSourceProvider.get());
  }

  /**
   * Writes the field directly with no null check. The fragment's field must therefore be visible
   * within this package.
   */
  public static void injectUiPrefsDataSource(FilterZonesDialogFragment instance,
      UIPreferencesDataSource uiPrefsDataSource) {
    instance.uiPrefsDataSource = uiPrefsDataSource;
  }
}
