/*
 * Declares the one method through which a Dagger component fills the injected fields of a
 * FilterZonesDialogFragment.
 */
package pt.xd.kitchendisplay.presentation.ui.filters;

public interface FilterZonesDialogFragment_GeneratedInjector {
  void injectFilterZonesDialogFragment(FilterZonesDialogFragment filterZonesDialogFragment);
}
