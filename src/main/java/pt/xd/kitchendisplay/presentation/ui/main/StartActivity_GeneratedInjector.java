/*
 * Declares the one method through which a Dagger component fills the injected fields of a
 * StartActivity.
 */
package pt.xd.kitchendisplay.presentation.ui.main;

public interface StartActivity_GeneratedInjector {
  void injectStartActivity(StartActivity startActivity);
}
