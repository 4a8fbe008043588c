/*
 * Supplies the display name and type id of the plan reconciliation task to the base boot service,
 * which gets the injected TaskScheduler and runs as a singleton in the TASKS lifecycle phase.
 */
package com.telralix.nexus.reconcile.task;

import com.google.common.annotations.VisibleForTesting;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.scheduling.TaskScheduler;

@Named
@Singleton
@ManagedLifecycle(phase = ManagedLifecycle.Phase.TASKS)
public class PlanReconciliationTaskBootService
    extends BaseReconcilePlanBootService
{
  /**
   * Package-visible so tests can check against the same name.
   */
  @VisibleForTesting
  static final String TASK_NAME = "Plan Data Repair";

  @Inject
  public PlanReconciliationTaskBootService(final TaskScheduler taskScheduler) {
    super(taskScheduler);
  }

  @Override
  protected String getTaskName() {
    return TASK_NAME;
  }

  @Override
  protected String getTaskType() {
    // Reuses the descriptor's constant so the type id is defined in one place.
    return PlanReconciliationTaskDescriptor.TYPE_ID;
  }
}
