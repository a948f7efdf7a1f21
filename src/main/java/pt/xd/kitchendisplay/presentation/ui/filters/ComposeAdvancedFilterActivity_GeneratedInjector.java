/*
 * Declares the one method through which a Dagger component supplies dependencies to a
 * ComposeAdvancedFilterActivity.
 */
package pt.xd.kitchendisplay.presentation.ui.filters;

public interface ComposeAdvancedFilterActivity_GeneratedInjector {
  void injectComposeAdvancedFilterActivity(
      ComposeAdvancedFilterActivity composeAdvancedFilterActivity);
}
