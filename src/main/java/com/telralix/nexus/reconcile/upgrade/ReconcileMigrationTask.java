/*
 * Scheduled task that removes every scheduler entry whose type id equals the obsolete component
 * database rebuild type. execute reads the scheduler's task list, keeps only the matching entries
 * and passes each one to removeTask. removeTask logs whether the removal succeeded. A false result
 * from remove is only logged as a warning, so the loop goes on with the remaining matches. execute
 * returns null.
 */
package com.telralix.nexus.reconcile.upgrade;

import com.google.common.base.Preconditions;

import javax.inject.Inject;

import org.sonatype.nexus.scheduling.TaskInfo;
import org.sonatype.nexus.scheduling.TaskScheduler;
import org.sonatype.nexus.scheduling.TaskSupport;
import org.springframework.stereotype.Component;

/**
 * Removes scheduled tasks of the obsolete component database rebuild type.
 */
@Component
public class ReconcileMigrationTask
    extends TaskSupport
{
  private static final String OLD_TASK_TYPE_ID = "blobstore.rebuildComponentDB";

  private final TaskScheduler taskScheduler;

  @Inject
  public ReconcileMigrationTask(final TaskScheduler taskScheduler) {
    this.taskScheduler = Preconditions.checkNotNull(taskScheduler);
  }

  @Override
  public Object execute() throws Exception {

    taskScheduler.listsTasks()
        .stream()
        .filter(task -> task.getTypeId().equals(OLD_TASK_TYPE_ID))
        .forEach(this::removeTask);
    return null;
  }

  private void removeTask(final TaskInfo taskInfo) {
    // The log name is read before removal so both messages can still identify the task afterwards.
    String taskId = taskInfo.getConfiguration().getTaskLogName();
    boolean result = taskInfo.remove();
    if (!result) {
      log.warn("Task {} cannot be removed", taskId);
    }
    else {
      log.info("Task {} removed successfully", taskId);
    }
  }

  @Override
  public String getMessage() {
    return "";
  }
}
