/*
 * Supplies the order-sync Gson from the module's shared INSTANCE and rejects a null result,
 * through one stateless factory object that every create call returns.
 */
package pt.xd.kitchendisplay.di;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvideOrderSyncGsonFactory implements Factory<Gson> {
  @Override
  public Gson get() {
    return provideOrderSyncGson();
  }

  public static AppModule_ProvideOrderSyncGsonFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static Gson provideOrderSyncGson() {
    // checkNotNullFromProvides throws if the module method returns null, so callers never receive
    // null here.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideOrderSyncGson());
  }

  private static final class InstanceHolder {
    private static final AppModule_ProvideOrderSyncGsonFactory INSTANCE = new AppModule_ProvideOrderSyncGsonFactory();
  }
}
