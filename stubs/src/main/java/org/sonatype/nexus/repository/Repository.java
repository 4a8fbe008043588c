// Stand-in for the host's Repository.
package org.sonatype.nexus.repository;

import org.sonatype.nexus.repository.config.Configuration;

public interface Repository
{
  String getName();

  Format getFormat();

  Configuration getConfiguration();

  <T> T facet(Class<T> type);
}
