/*
 * Declares one method that injects dependencies into a RefreshTimeConfigActivity instance.
 */
package pt.xd.kitchendisplay.presentation.ui.settings;

public interface RefreshTimeConfigActivity_GeneratedInjector {
  void injectRefreshTimeConfigActivity(RefreshTimeConfigActivity refreshTimeConfigActivity);
}
