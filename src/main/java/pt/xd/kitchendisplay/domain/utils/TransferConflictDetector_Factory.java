/*
 * Returns a newly constructed TransferConflictDetector on each get using its no-argument
 * constructor; create always hands back the same factory object, which the nested holder builds on
 * first use.
 */
package pt.xd.kitchendisplay.domain.utils;

import dagger.internal.Factory;

public final class TransferConflictDetector_Factory implements Factory<TransferConflictDetector> {
  @Override
  public TransferConflictDetector get() {
    return newInstance();
  }

  public static TransferConflictDetector_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static TransferConflictDetector newInstance() {
    return new TransferConflictDetector();
  }

  private static final class InstanceHolder {
    private static final TransferConflictDetector_Factory INSTANCE = new TransferConflictDetector_Factory();
  }
}
