// Stand-in for the host's TaskLoggerFactory.
package org.sonatype.nexus.logging.task;

import org.slf4j.Logger;

public final class TaskLoggerFactory
{
  private TaskLoggerFactory() {
  }

  public static TaskLogger create(final Object taskObject, final Logger log, final TaskLogInfo taskLogInfo) {
    // This stub ignores the task object and always returns a plain TaskLogger, whereas the host's
    // factory uses the task object to choose which kind of task log to create.
    return new TaskLogger(log, taskLogInfo);
  }
}
