/*
 * Hands out the coroutine dispatcher that the module designates for I/O, and fails fast if the
 * module returns null. create returns one lazily built shared factory.
 */
package pt.xd.kitchendisplay.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlinx.coroutines.CoroutineDispatcher;

public final class DispatchersModule_ProvideIoDispatcherFactory implements Factory<CoroutineDispatcher> {
  @Override
  public CoroutineDispatcher get() {
    return provideIoDispatcher();
  }

  public static DispatchersModule_ProvideIoDispatcherFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CoroutineDispatcher provideIoDispatcher() {
    return Preconditions.checkNotNullFromProvides(DispatchersModule.INSTANCE.provideIoDispatcher());
  }

  /**
   * The JVM initializes this nested holder only when create first touches INSTANCE, so the factory
   * object is built once, on demand.
   */
  private static final class InstanceHolder {
    private static final DispatchersModule_ProvideIoDispatcherFactory INSTANCE = new DispatchersModule_ProvideIoDispatcherFactory();
  }
}
