/*
 * Declares the one method through which a Dagger component fills the injected fields of an
 * AdvancedFilterDialog.
 */
package pt.xd.kitchendisplay.presentation.ui.filters;

public interface AdvancedFilterDialog_GeneratedInjector {
  void injectAdvancedFilterDialog(AdvancedFilterDialog advancedFilterDialog);
}
