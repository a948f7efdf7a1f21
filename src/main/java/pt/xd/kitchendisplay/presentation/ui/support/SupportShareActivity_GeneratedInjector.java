/*
 * Declares one method that injects dependencies into a SupportShareActivity instance.
 */
package pt.xd.kitchendisplay.presentation.ui.support;

public interface SupportShareActivity_GeneratedInjector {
  void injectSupportShareActivity(SupportShareActivity supportShareActivity);
}
