// Stand-in for the host's CancelableHelper.
package org.sonatype.nexus.scheduling;

import java.util.concurrent.CancellationException;

public final class CancelableHelper
{
  private CancelableHelper() {
  }

  /**
   * Throws when the current thread was interrupted, which is how a running task is stopped.
   */
  public static void checkCancellation() {
    if (Thread.currentThread().isInterrupted()) {
      throw new CancellationException("Task was cancelled");
    }
  }
}
