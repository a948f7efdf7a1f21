/*
 * Creates a new SyncEventSequenceTracker on every get through its no-argument constructor, so
 * trackers obtained here share no state; the factory itself is a single lazily built object.
 */
package pt.xd.kitchendisplay.domain.sync;

import dagger.internal.Factory;

public final class SyncEventSequenceTracker_Factory implements Factory<SyncEventSequenceTracker> {
  @Override
  public SyncEventSequenceTracker get() {
    return newInstance();
  }

  public static SyncEventSequenceTracker_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static SyncEventSequenceTracker newInstance() {
    return new SyncEventSequenceTracker();
  }

  private static final class InstanceHolder {
    private static final SyncEventSequenceTracker_Factory INSTANCE = new SyncEventSequenceTracker_Factory();
  }
}
