/*
 * Registers ComposeStepRowViewModel in two Dagger map multibindings through two modules that share
 * one class key. KeyModule puts the value true under that key. BindsModule puts the view model
 * itself, typed as ViewModel, under the same key.
 */
package pt.xd.kitchendisplay.presentation.ui.orders;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ComposeStepRowViewModel_HiltModules {
  /**
   * The private constructor stops this holder from being instantiated. Only its nested modules are
   * used.
   */
  private ComposeStepRowViewModel_HiltModules() {}

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {}

    /**
     * Contributes a constant true entry keyed by ComposeStepRowViewModel to a map of booleans.
     */
    @Provides
    @IntoMap
    @LazyClassKey(ComposeStepRowViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {}

    /**
     * Binds the constructed view model as a ViewModel under the same class key. Dagger supplies
     * the implementation, so this method has no body.
     */
    @Binds
    @IntoMap
    @LazyClassKey(ComposeStepRowViewModel.class)
    public abstract ViewModel binds(ComposeStepRowViewModel vm);
  }
}
