/*
 * Exposes KeyModule's constant true as a Dagger Factory of Boolean, with get and provide both
 * delegating to RefreshTimeConfigViewModel_HiltModules.KeyModule.provide. create always returns
 * the single instance held in InstanceHolder, which the JVM initializes on first use of that
 * holder class.
 */
package pt.xd.kitchendisplay.presentation.viewmodel;

import dagger.internal.Factory;

public final class RefreshTimeConfigViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static RefreshTimeConfigViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return RefreshTimeConfigViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final RefreshTimeConfigViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new RefreshTimeConfigViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
