/*
 * Runs a daily background job that deletes reconcile plan records older than a configured number
 * of days. doStart, in the tasks lifecycle phase, takes a reference on the periodic job service
 * and schedules cleanupOldEvents every day. doStop cancels that job and then releases the service,
 * so doStop relies on doStart having set job.
 */
package com.telralix.nexus.reconcile;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.reconcile.datastore.ReconcilePlanStore;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.Duration;

import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.scheduling.PeriodicJobService;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Singleton
@ManagedLifecycle(phase = ManagedLifecycle.Phase.TASKS)
@Component
@ConditionalOnEdition(pro = true, community = true)
public class ReconcileCleanupJobManager extends StateGuardLifecycleSupport
{
  private final PeriodicJobService periodicJobService;

  private final ReconcilePlanStore planStore;

  private final int daysAgo;

  private PeriodicJobService.PeriodicJob job;

  @Inject
  public ReconcileCleanupJobManager(
      final PeriodicJobService periodicJobService,
      final ReconcilePlanStore planStore,
      @Value("${nexus.reconcile.cleanup.daysAgo:7}") final int daysAgo)
  {
    this.periodicJobService = Preconditions.checkNotNull(periodicJobService);
    this.planStore = Preconditions.checkNotNull(planStore);
    // daysAgo comes from nexus.reconcile.cleanup.daysAgo and defaults to 7; zero or a negative
    // value makes construction fail.
    Preconditions.checkArgument(daysAgo > 0, "nexus.reconcile.cleanup.daysAgo must be larger than 0");
    this.daysAgo = daysAgo;
  }

  @Override
  protected void doStart() throws Exception {
    periodicJobService.startUsing();
    job = periodicJobService.schedule(this::cleanupOldEvents, Duration.ofDays(1));
  }

  @Override
  protected void doStop() throws Exception {
    job.cancel();
    periodicJobService.stopUsing();
  }

  protected void cleanupOldEvents() {
    // Any exception is caught and logged rather than thrown out of the scheduled job. The full
    // stack trace is logged only when debug logging is enabled; otherwise only the message is.
    try {
      planStore.cleanUpOlderThan(daysAgo);
      log.info("Cleaned up old plan details");
    }
    catch (Exception e) { // NOSONAR
      if (log.isDebugEnabled()) {
        log.warn("Failed to remove old plan details", e);
      }
      else {
        log.warn("Failed to remove old plan details: {}", e.getMessage());
      }
    }
  }
}
