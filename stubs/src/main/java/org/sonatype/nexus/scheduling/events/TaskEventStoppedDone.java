// Stand-in for the host's TaskEventStoppedDone.
package org.sonatype.nexus.scheduling.events;

import org.sonatype.nexus.scheduling.TaskInfo;

public class TaskEventStoppedDone
    extends TaskEvent
{
  public TaskEventStoppedDone(final TaskInfo taskInfo) {
    super(taskInfo);
  }
}
