// Example host: periodic jobs on one scheduler thread.
package host;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.sonatype.nexus.common.scheduling.PeriodicJobService;
import org.springframework.stereotype.Component;

/**
 * A job runs at once, then every interval. The thread lives while anyone uses the service.
 */
@Component
public class HostPeriodicJobService
    implements PeriodicJobService
{
  private ScheduledExecutorService executor;

  private int users;

  @Override
  public synchronized void startUsing() {
    if (users++ == 0) {
      executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "periodic-jobs");
        thread.setDaemon(true);
        return thread;
      });
    }
  }

  @Override
  public synchronized void stopUsing() {
    if (--users == 0) {
      executor.shutdownNow();
      executor = null;
    }
  }

  @Override
  public synchronized PeriodicJob schedule(final Runnable job, final Duration interval) {
    ScheduledFuture<?> future = executor.scheduleAtFixedRate(job, 0, interval.toMillis(), TimeUnit.MILLISECONDS);
    return () -> future.cancel(false);
  }
}
