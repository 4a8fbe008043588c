// Stand-in for the host's UnitOfWork.
package org.sonatype.nexus.transaction;

import org.sonatype.nexus.datastore.api.DataSession;

/**
 * Holds the data session of the current thread's transactional call.
 */
public final class UnitOfWork
{
  private static final ThreadLocal<DataSession> current = new ThreadLocal<>();

  private UnitOfWork() {
  }

  public static void begin(final DataSession session) {
    current.set(session);
  }

  public static DataSession currentSession() {
    return current.get();
  }

  public static Transaction currentTx() {
    DataSession session = current.get();
    if (session == null) {
      throw new IllegalStateException("No transaction in progress");
    }
    return session.getTransaction();
  }

  public static void end() {
    current.remove();
  }
}
