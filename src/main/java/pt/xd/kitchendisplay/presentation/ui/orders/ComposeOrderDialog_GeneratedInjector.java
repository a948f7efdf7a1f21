/*
 * Declares the one method through which a Dagger component fills the injected fields of a
 * ComposeOrderDialog.
 */
package pt.xd.kitchendisplay.presentation.ui.orders;

public interface ComposeOrderDialog_GeneratedInjector {
  void injectComposeOrderDialog(ComposeOrderDialog composeOrderDialog);
}
