/*
 * Fills an Application's injectable members. injectMembers takes one AppLogger and one
 * CanonicalCookPersistenceGuard from its two providers and hands them in: the logger first,
 * through the pt.xd.xdmapi injector, then the guard, through the application's own method.
 */
package pt.xd.kitchendisplay.utils;

import dagger.MembersInjector;

import javax.inject.Provider;

import pt.xd.kitchendisplay.data.repository.CanonicalCookPersistenceGuard;
import pt.xd.xdmapi.AppLogger;

public final class Application_MembersInjector implements MembersInjector<Application> {
  private final Provider<AppLogger> appLoggerProvider;

  private final Provider<CanonicalCookPersistenceGuard> guardProvider;

  public Application_MembersInjector(Provider<AppLogger> appLoggerProvider,
      Provider<CanonicalCookPersistenceGuard> guardProvider) {
    this.appLoggerProvider = appLoggerProvider;
    this.guardProvider = guardProvider;
  }

  public static MembersInjector<Application> create(Provider<AppLogger> appLoggerProvider,
      Provider<CanonicalCookPersistenceGuard> guardProvider) {
    return new Application_MembersInjector(appLoggerProvider, guardProvider);
  }

  @Override
  public void injectMembers(Application instance) {
    // Each provider is asked once per injection; the logger is set before the guard method runs.
    pt.xd.xdmapi.utils.Application_MembersInjector.injectAppLogger(instance, appLoggerProvider.get());
    injectInjectCookPersistenceGuard(instance, guardProvider.get());
  }

  /**
   * Public and static, so it works without an injector instance; it passes the guard straight to
   * the instance method with no null check.
   */
  public static void injectInjectCookPersistenceGuard(Application instance,
      CanonicalCookPersistenceGuard injectCookPersistenceGuard) {
    instance.injectCookPersistenceGuard(injectCookPersistenceGuard);
  }
}
