// Stand-in for the host's TaskScheduler.
package org.sonatype.nexus.scheduling;

import java.util.List;
import org.sonatype.nexus.scheduling.schedule.Schedule;
import org.sonatype.nexus.scheduling.schedule.ScheduleFactory;

public interface TaskScheduler
{
  TaskConfiguration createTaskConfigurationInstance(String typeId);

  ScheduleFactory getScheduleFactory();

  TaskInfo scheduleTask(TaskConfiguration configuration, Schedule schedule);

  List<TaskInfo> listsTasks();

  TaskInfo getTaskById(String id);
}
