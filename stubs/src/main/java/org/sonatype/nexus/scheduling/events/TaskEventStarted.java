// Stand-in for the host's TaskEventStarted.
package org.sonatype.nexus.scheduling.events;

import org.sonatype.nexus.scheduling.TaskInfo;

public class TaskEventStarted
    extends TaskEvent
{
  public TaskEventStarted(final TaskInfo taskInfo) {
    super(taskInfo);
  }
}
