// Stand-in for the host's DataSession.
package org.sonatype.nexus.datastore.api;

import org.sonatype.nexus.transaction.Transaction;

public interface DataSession
    extends AutoCloseable
{
  <D extends DataAccess> D access(Class<D> type);

  /**
   * The JDBC product name of the database, such as H2 or PostgreSQL.
   */
  String sqlDialect();

  Transaction getTransaction();

  @Override
  void close();
}
