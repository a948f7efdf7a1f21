/*
 * Registers SupportShareViewModel with Hilt's view model lookup through two Dagger modules, both
 * keyed by the view model's class with LazyClassKey. BindsModule maps that key to the injected
 * instance, typed as ViewModel. KeyModule maps the same key to the constant true, so the two maps
 * stay in step for this class.
 */
package pt.xd.kitchendisplay.presentation.ui.support;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class SupportShareViewModel_HiltModules {
  private SupportShareViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(SupportShareViewModel.class)
    public abstract ViewModel binds(SupportShareViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(SupportShareViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
