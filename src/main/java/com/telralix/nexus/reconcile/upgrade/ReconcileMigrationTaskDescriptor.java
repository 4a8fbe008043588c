/*
 * Registers ReconcileMigrationTask with the scheduler under TYPE_ID, and makes it available from
 * version 1.0.
 */
package com.telralix.nexus.reconcile.upgrade;

import jakarta.inject.Singleton;

import javax.inject.Inject;

import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.scheduling.TaskDescriptorSupport;
import org.springframework.stereotype.Component;

@AvailabilityVersion(from = "1.0")
@Component
@Singleton
public class ReconcileMigrationTaskDescriptor
    extends TaskDescriptorSupport
{
  /**
   * ReconcileTaskMigrationStep uses this id to create the task configuration, so renaming it here
   * changes which task that step schedules.
   */
  public static final String TYPE_ID = "old.reconcile.migration";

  @Inject
  public ReconcileMigrationTaskDescriptor() {
    super(TYPE_ID, ReconcileMigrationTask.class, "Remove old Reconcile Tasks", false, false, true);
  }
}
