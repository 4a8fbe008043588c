/*
 * Startup service, run in the tasks lifecycle phase, that keeps a single manual task named
 * "Execute Data Repair" of the execute reconcile plan type, relying on the base class for
 * creation, duplicate removal and removal when the feature is off.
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
public class ExecuteReconcilePlanTaskBootService
    extends BaseReconcilePlanBootService
{
  @VisibleForTesting
  static final String TASK_NAME = "Execute Data Repair";

  @Inject
  public ExecuteReconcilePlanTaskBootService(final TaskScheduler taskScheduler) {
    super(taskScheduler);
  }

  @Override
  protected String getTaskName() {
    return TASK_NAME;
  }

  @Override
  protected String getTaskType() {
    // Must equal the type id that ReconcilePlanTaskManager matches.
    return ExecuteReconcilePlanTaskDescriptor.TYPE_ID;
  }
}
