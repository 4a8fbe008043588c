// Stand-in for the host's PeriodicJobService.
package org.sonatype.nexus.common.scheduling;

import java.time.Duration;

public interface PeriodicJobService
{
  void startUsing() throws Exception;

  void stopUsing() throws Exception;

  /**
   * Runs the job at once, then every interval, until it is cancelled.
   */
  PeriodicJob schedule(Runnable job, Duration interval);

  interface PeriodicJob
  {
    void cancel();
  }
}
