/*
 * Builds a SettingsManager from an Android Context by resolving the context provider on each get
 * and passing it to the module method. Unlike the no-argument factories, each create call makes a
 * new factory that holds its own provider.
 */
package pt.xd.kitchendisplay.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import pt.xd.kitchendisplay.presentation.utils.SettingsManager;

public final class AppModule_ProvideSettingsManagerFactory implements Factory<SettingsManager> {
  private final Provider<Context> contextProvider;

  public AppModule_ProvideSettingsManagerFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SettingsManager get() {
    // The Context is fetched at every call rather than captured at construction, so a provider
    // that changes what it returns is honoured.
    return provideSettingsManager(contextProvider.get());
  }

  public static AppModule_ProvideSettingsManagerFactory create(Provider<Context> contextProvider) {
    return new AppModule_ProvideSettingsManagerFactory(contextProvider);
  }

  public static SettingsManager provideSettingsManager(Context context) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideSettingsManager(context));
  }
}
