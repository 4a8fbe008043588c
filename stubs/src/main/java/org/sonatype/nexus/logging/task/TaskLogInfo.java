// Stand-in for the host's TaskLogInfo.
package org.sonatype.nexus.logging.task;

public interface TaskLogInfo
{
  String getTaskLogName();
}
