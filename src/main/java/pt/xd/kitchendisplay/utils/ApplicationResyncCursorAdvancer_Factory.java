/*
 * Supplies ApplicationResyncCursorAdvancer objects: get() takes a Context from the stored provider
 * and passes it to newInstance, so the static create/newInstance pair and the instance method
 * share one construction path.
 */
package pt.xd.kitchendisplay.utils;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ApplicationResyncCursorAdvancer_Factory implements Factory<ApplicationResyncCursorAdvancer> {
  private final Provider<Context> contextProvider;

  public ApplicationResyncCursorAdvancer_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ApplicationResyncCursorAdvancer get() {
    // Nothing is cached here; each call asks the provider again and returns a new object.
    return newInstance(contextProvider.get());
  }

  public static ApplicationResyncCursorAdvancer_Factory create(Provider<Context> contextProvider) {
    return new ApplicationResyncCursorAdvancer_Factory(contextProvider);
  }

  public static ApplicationResyncCursorAdvancer newInstance(Context context) {
    return new ApplicationResyncCursorAdvancer(context);
  }
}
