// Stand-in for the host's DataAccess.
package org.sonatype.nexus.datastore.api;

/**
 * A MyBatis mapper; the host makes its schema once.
 */
public interface DataAccess
{
  void createSchema();
}
