/*
 * Declares the one method through which a Dagger component fills the injected fields of a
 * SelectionDrivenViewFragment.
 */
package pt.xd.kitchendisplay.presentation.ui.orders;

public interface SelectionDrivenViewFragment_GeneratedInjector {
  void injectSelectionDrivenViewFragment(SelectionDrivenViewFragment selectionDrivenViewFragment);
}
