// Stand-in for the host's RepositoryManager.
package org.sonatype.nexus.repository.manager;

import org.sonatype.nexus.repository.Repository;

public interface RepositoryManager
{
  /**
   * Null when there is no such repository.
   */
  Repository get(String name);

  Iterable<Repository> browse();
}
