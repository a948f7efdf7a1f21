/*
 * Declares one method that injects dependencies into a ClientModeStepsViewFragment instance.
 */
package pt.xd.kitchendisplay.presentation.ui.orders.client;

public interface ClientModeStepsViewFragment_GeneratedInjector {
  void injectClientModeStepsViewFragment(
      ClientModeStepsViewFragment clientModeStepsViewFragment);
}
