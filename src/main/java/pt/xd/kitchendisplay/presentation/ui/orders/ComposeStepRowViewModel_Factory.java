/*
 * Builds ComposeStepRowViewModel instances for Dagger, each from a Context taken from a stored
 * provider. get() resolves the Context on every call and hands it to newInstance, which only calls
 * the constructor.
 */
package pt.xd.kitchendisplay.presentation.ui.orders;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ComposeStepRowViewModel_Factory implements Factory<ComposeStepRowViewModel> {
  private final Provider<Context> contextProvider;

  public ComposeStepRowViewModel_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  /**
   * Every call resolves the Context again and builds a new view model.
   */
  @Override
  public ComposeStepRowViewModel get() {
    return newInstance(contextProvider.get());
  }

  public static ComposeStepRowViewModel_Factory create(Provider<Context> contextProvider) {
    return new ComposeStepRowViewModel_Factory(contextProvider);
  }

  /**
   * Needs no provider, so it can be used when a Context is already at hand.
   */
  public static ComposeStepRowViewModel newInstance(Context context) {
    return new ComposeStepRowViewModel(context);
  }
}
