// Stand-in for the host's TaskEvent.
package org.sonatype.nexus.scheduling.events;

import org.sonatype.nexus.scheduling.TaskInfo;

public abstract class TaskEvent
{
  private final TaskInfo taskInfo;

  protected TaskEvent(final TaskInfo taskInfo) {
    this.taskInfo = taskInfo;
  }

  public TaskInfo getTaskInfo() {
    return taskInfo;
  }
}
