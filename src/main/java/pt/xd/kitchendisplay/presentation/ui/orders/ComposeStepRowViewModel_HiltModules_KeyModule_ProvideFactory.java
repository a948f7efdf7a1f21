/*
 * Exposes KeyModule.provide as a Dagger Factory<Boolean>. get() boxes the constant true that
 * provide returns.
 */
package pt.xd.kitchendisplay.presentation.ui.orders;

import dagger.internal.Factory;

public final class ComposeStepRowViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  /**
   * Returns the same shared instance on every call. The factory holds no state, so one instance is
   * enough.
   */
  public static ComposeStepRowViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ComposeStepRowViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class is initialised on first access, so INSTANCE is built the first time create
   * runs.
   */
  private static final class InstanceHolder {
    private static final ComposeStepRowViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ComposeStepRowViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
