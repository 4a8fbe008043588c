// Stand-in for the host's UpgradeTaskScheduler.
package org.sonatype.nexus.scheduling;

public interface UpgradeTaskScheduler
{
  TaskConfiguration createTaskConfigurationInstance(String typeId);

  /**
   * Queues the task to run once the host has started.
   */
  void schedule(TaskConfiguration configuration);
}
