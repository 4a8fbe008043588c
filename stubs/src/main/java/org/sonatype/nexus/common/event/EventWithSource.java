// Stand-in for the host's EventWithSource.
package org.sonatype.nexus.common.event;

/**
 * An event is local unless the host marks it as received from another node.
 */
public abstract class EventWithSource
{
  private String remoteNodeId;

  public boolean isLocal() {
    return remoteNodeId == null;
  }

  public void setRemoteNodeId(final String remoteNodeId) {
    this.remoteNodeId = remoteNodeId;
  }
}
