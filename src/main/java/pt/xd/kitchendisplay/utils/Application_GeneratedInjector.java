/*
 * One-method contract that SingletonC implements to inject an Application's members.
 */
package pt.xd.kitchendisplay.utils;

public interface Application_GeneratedInjector {
  void injectApplication(Application application);
}
