// Stand-in for the host's RepeatableDatabaseMigrationStep.
package org.sonatype.nexus.upgrade.datastore;

import java.sql.Connection;

public interface RepeatableDatabaseMigrationStep
{
  void migrate(Connection connection) throws Exception;

  Integer getChecksum();
}
