/*
 * Final class with no members, so it holds no state and no behavior.
 */
package pt.xd.kitchendisplay.utils;

public final class Application_ComponentTreeDeps {
}
