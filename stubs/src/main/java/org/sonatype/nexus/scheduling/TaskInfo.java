// Stand-in for the host's TaskInfo.
package org.sonatype.nexus.scheduling;

public interface TaskInfo
{
  String getId();

  String getTypeId();

  TaskConfiguration getConfiguration();

  TaskInfo runNow() throws TaskRemovedException;

  boolean remove();
}
