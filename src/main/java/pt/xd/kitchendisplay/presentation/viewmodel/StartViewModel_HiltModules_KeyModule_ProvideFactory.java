/*
 * Exposes KeyModule's constant true as a Dagger Factory of Boolean, with get and provide both
 * delegating to StartViewModel_HiltModules.KeyModule.provide. create always returns the one
 * instance in InstanceHolder, built on first use of that holder.
 */
package pt.xd.kitchendisplay.presentation.viewmodel;

import dagger.internal.Factory;

public final class StartViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static StartViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return StartViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final StartViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new StartViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
