// Stand-in for the host's NodeAccess.
package org.sonatype.nexus.common.node;

public interface NodeAccess
{
  String getId();

  boolean isClustered();
}
