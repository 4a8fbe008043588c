// Stand-in for the host's ContinuationAware.
package org.sonatype.nexus.common.entity;

public interface ContinuationAware
{
  String nextContinuationToken();
}
