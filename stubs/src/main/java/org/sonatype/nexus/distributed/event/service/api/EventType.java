// Stand-in for the host's EventType.
package org.sonatype.nexus.distributed.event.service.api;

public enum EventType
{
  CREATED,
  CANCELLED
}
