/*
 * Repeatable database migration step that hands the cleanup to the scheduler instead of doing it
 * inside the migration. On migrate it creates a configuration for the descriptor's TYPE_ID and
 * schedules it through the upgrade task scheduler, and ReconcileMigrationTask then does the
 * removal. The JDBC connection it receives is never used.
 */
package com.telralix.nexus.reconcile.upgrade;

import com.google.common.base.Preconditions;

import jakarta.inject.Singleton;

import java.sql.Connection;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.scheduling.UpgradeTaskScheduler;
import org.sonatype.nexus.upgrade.datastore.RepeatableDatabaseMigrationStep;
import org.springframework.stereotype.Component;

@Singleton
@Component
public class ReconcileTaskMigrationStep
    extends ComponentSupport
    implements RepeatableDatabaseMigrationStep
{
  private final UpgradeTaskScheduler upgradeTaskScheduler;

  public ReconcileTaskMigrationStep(final UpgradeTaskScheduler upgradeTaskScheduler) {
    this.upgradeTaskScheduler = Preconditions.checkNotNull(upgradeTaskScheduler);
  }

  @Override
  public void migrate(final Connection connection) throws Exception {
    upgradeTaskScheduler.schedule(
        upgradeTaskScheduler.createTaskConfigurationInstance(ReconcileMigrationTaskDescriptor.TYPE_ID));
  }

  @Override
  public Integer getChecksum() {
    // The checksum is a constant, so it is the same on every run.
    return 1;
  }
}
