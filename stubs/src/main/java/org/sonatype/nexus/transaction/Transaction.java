// Stand-in for the host's Transaction.
package org.sonatype.nexus.transaction;

public interface Transaction
{
  void begin();

  void commit();

  void rollback();
}
