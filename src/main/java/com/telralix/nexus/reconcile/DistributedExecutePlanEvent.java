package com.telralix.nexus.reconcile;

import org.sonatype.nexus.common.event.EventWithSource;
import org.sonatype.nexus.distributed.event.service.api.EventType;

/**
 * Tells the other nodes of a cluster that the execute task was started or cancelled on this node.
 */
public class DistributedExecutePlanEvent
    extends EventWithSource
{
  private final EventType eventType;

  private final String taskId;

  public DistributedExecutePlanEvent(final EventType eventType, final String taskId) {
    this.eventType = eventType;
    this.taskId = taskId;
  }

  public EventType getEventType() {
    return eventType;
  }

  public String getTaskId() {
    return taskId;
  }

}
