/*
 * Exposes KeyModule's constant true as a Dagger Factory of Boolean, with get and provide both
 * delegating to KeyModule.provide. create always returns the one instance held in InstanceHolder,
 * which the JVM builds on first use of that holder class.
 */
package pt.xd.kitchendisplay.presentation.ui.support;

import dagger.internal.Factory;

public final class SupportShareViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SupportShareViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SupportShareViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final SupportShareViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SupportShareViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
