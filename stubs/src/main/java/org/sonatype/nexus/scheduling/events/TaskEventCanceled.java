// Stand-in for the host's TaskEventCanceled.
package org.sonatype.nexus.scheduling.events;

import org.sonatype.nexus.scheduling.TaskInfo;

public class TaskEventCanceled
    extends TaskEvent
{
  public TaskEventCanceled(final TaskInfo taskInfo) {
    super(taskInfo);
  }
}
