/*
 * Declares one method that injects dependencies into a ComposeApplicationSettingsActivity
 * instance.
 */
package pt.xd.kitchendisplay.presentation.ui.settings;

public interface ComposeApplicationSettingsActivity_GeneratedInjector {
  void injectComposeApplicationSettingsActivity(
      ComposeApplicationSettingsActivity composeApplicationSettingsActivity);
}
