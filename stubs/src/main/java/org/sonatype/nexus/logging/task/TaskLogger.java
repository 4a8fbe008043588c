// Stand-in for the host's TaskLogger.
package org.sonatype.nexus.logging.task;

import org.slf4j.Logger;

/**
 * A task's log; this one only writes its start and end to the logger it was made with.
 */
public class TaskLogger
{
  private final Logger log;

  private final TaskLogInfo taskLogInfo;

  public TaskLogger(final Logger log, final TaskLogInfo taskLogInfo) {
    this.log = log;
    this.taskLogInfo = taskLogInfo;
  }

  public void start() {
    log.debug("Task log started: {}", taskLogInfo.getTaskLogName());
  }

  public void finish() {
    log.debug("Task log finished: {}", taskLogInfo.getTaskLogName());
  }
}
