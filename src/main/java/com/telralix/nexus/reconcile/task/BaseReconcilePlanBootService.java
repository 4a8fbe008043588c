/*
 * Keeps one manually scheduled task of a subclass's type and name in the scheduler at startup, or
 * none when the reconcile plan property is off. doStart creates the task only if no task of its
 * type exists, then deletes all but the first listed task with that type and name; subclasses
 * supply the type and name.
 */
package com.telralix.nexus.reconcile.task;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.sonatype.goodies.lifecycle.LifecycleSupport;
import org.sonatype.nexus.common.property.SystemPropertiesHelper;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.scheduling.TaskInfo;
import org.sonatype.nexus.scheduling.TaskScheduler;
import org.sonatype.nexus.scheduling.schedule.Manual;

public abstract class BaseReconcilePlanBootService
    extends LifecycleSupport
{
  private final TaskScheduler taskScheduler;

  /**
   * Read once when the class loads, defaulting to 4; see numberOfThreads for values of zero or
   * below.
   */
  private static final int MAX_THREADS = SystemPropertiesHelper.getInteger("nexus.reconcile.plan.threadPoolSize", 4);

  private static final boolean IS_RECONCILE_PLAN_ENABLED = SystemPropertiesHelper.getBoolean("nexus.reconcile.plan.enabled", false);

  protected BaseReconcilePlanBootService(final TaskScheduler taskScheduler) {
    this.taskScheduler = Preconditions.checkNotNull(taskScheduler);
  }

  @Override
  protected void doStart() {
    createTask();
  }

  private void createTask() {
    if (!IS_RECONCILE_PLAN_ENABLED) {
      removeTask();
      return;
    }

    // Existence is checked by type alone, so a task of this type under another name blocks
    // creation and is left untouched by removeDuplicates, which matches type and name.
    if (!doesTaskExist()) {
      TaskConfiguration taskConfig = taskScheduler.createTaskConfigurationInstance(getTaskType());
      taskConfig.setName(getTaskName());
      try {
        Manual manual = taskScheduler.getScheduleFactory().manual();
        taskScheduler.scheduleTask(taskConfig, manual);
      }
      catch (RuntimeException e) {
        log.error("Problem scheduling restore task", e);
      }
    }
    removeDuplicates();
  }

  private boolean doesTaskExist() {
    return taskScheduler.listsTasks().stream().anyMatch(isTaskOfThisType());
  }

  private Predicate<TaskInfo> isTaskOfThisType() {
    return info -> getTaskType().equals(info.getConfiguration().getTypeId());
  }

  private void removeDuplicates() {
    List<TaskInfo> tasks = getTaskInfos();

    if (tasks.size() > 1) {
      tasks.subList(1, tasks.size()).forEach(TaskInfo::remove);
    }
  }

  private List<TaskInfo> getTaskInfos() {
    return taskScheduler.listsTasks().stream()
        .filter(isTaskOfThisType())
        .filter(info -> getTaskName().equals(info.getConfiguration().getName()))
        .collect(Collectors.toList());
  }

  private void removeTask() {
    List<TaskInfo> tasks = getTaskInfos();
    if (!tasks.isEmpty()) {
      tasks.forEach(TaskInfo::remove);
    }
  }

  protected abstract String getTaskName();

  protected abstract String getTaskType();

  /**
   * configured number of threads or 1 per host cpu
   *
   * @return the number of threads to use
   */
  public static int numberOfThreads() {
    // For example, a configured 0 or -1 on an 8-processor host gives 8, while the default gives 4.
    return MAX_THREADS > 0 ? MAX_THREADS : Runtime.getRuntime().availableProcessors();
  }
}
