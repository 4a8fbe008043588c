/*
 * Chains and spreads the data repair tasks by reacting to scheduler and cluster events. When a
 * planning task that is not a dry run finishes, the first listed execute task is run at once; when
 * an execute task finishes, it is scheduled again manually with its plan ids cleared. In a
 * cluster, starting or cancelling an execute task posts a DistributedExecutePlanEvent, and the
 * other nodes respond by scheduling or cancelling reconciliation work through
 * ReconcilePlanExecutor.
 */
package com.telralix.nexus.reconcile.listener;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.reconcile.DistributedExecutePlanEvent;
import com.telralix.nexus.reconcile.task.ExecuteReconcilePlanTaskDescriptor;
import com.telralix.nexus.reconcile.task.PlanReconciliationTaskDescriptor;
import com.telralix.nexus.reconcile.task.ReconcilePlanExecutor;

import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.lifecycle.LifecycleSupport;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.distributed.event.service.api.EventType;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.scheduling.TaskInfo;
import org.sonatype.nexus.scheduling.TaskRemovedException;
import org.sonatype.nexus.scheduling.TaskScheduler;
import org.sonatype.nexus.scheduling.events.TaskEventCanceled;
import org.sonatype.nexus.scheduling.events.TaskEventStarted;
import org.sonatype.nexus.scheduling.events.TaskEventStoppedDone;
import org.sonatype.nexus.scheduling.schedule.Manual;

@Singleton
@Named
public class ReconcilePlanTaskManager
    extends LifecycleSupport
    implements EventAware
{
  private final TaskScheduler taskScheduler;

  private final ReconcilePlanExecutor executor;

  private final EventManager eventManager;

  private final NodeAccess nodeAccess;

  @Inject
  public ReconcilePlanTaskManager(
      final TaskScheduler taskScheduler,
      final ReconcilePlanExecutor executor,
      final EventManager eventManager,
      final NodeAccess nodeAccess)
  {
    this.taskScheduler = Preconditions.checkNotNull(taskScheduler);
    this.executor = Preconditions.checkNotNull(executor);
    this.eventManager = Preconditions.checkNotNull(eventManager);
    this.nodeAccess = Preconditions.checkNotNull(nodeAccess);
  }

  @Subscribe
  public void onTaskDone(final TaskEventStoppedDone event) {
    TaskInfo task = event.getTaskInfo();
    // The dryRun option defaults to false, so a planning task without it counts as a real run and
    // triggers execution.
    boolean dryRun = task.getConfiguration().getBoolean("dryRun", false);
    if (task.getTypeId().equals(PlanReconciliationTaskDescriptor.TYPE_ID) && !dryRun) {
      getOptionalExecuteReconcilePlanTask().ifPresent(executeTask -> {
        try {
          executeTask.runNow();
        } catch (TaskRemovedException e) {
          // A task removed between lookup and run is only logged; the exception does not leave
          // this handler.
          log.error("Unable to run task {}", ExecuteReconcilePlanTaskDescriptor.TYPE_ID);
        }
      });
    }
    // Builds a fresh configuration of the same type, copies every setting from the finished task,
    // then blanks planIds before scheduling it with a manual schedule.
    if (task.getTypeId().equals(ExecuteReconcilePlanTaskDescriptor.TYPE_ID)) {
      TaskConfiguration configuration = taskScheduler.createTaskConfigurationInstance(task.getTypeId());
      configuration.apply(task.getConfiguration());
      configuration.setString("planIds", null);
      Manual manual = taskScheduler.getScheduleFactory().manual();
      taskScheduler.scheduleTask(configuration, manual);
    }
  }

  @Subscribe
  public void onTaskStarted(final TaskEventStarted event) {
    // Only the node where the task started broadcasts, and single-node installs skip it since no
    // other node needs to act.
    if (nodeAccess.isClustered() && isExecuteTask(event.getTaskInfo())) {
      distributeEvent(event.getTaskInfo(), EventType.CREATED);
    }
  }

  @Subscribe
  public void onTaskCancelled(final TaskEventCanceled event) {
    if (nodeAccess.isClustered() && isExecuteTask(event.getTaskInfo())) {
      distributeEvent(event.getTaskInfo(), EventType.CANCELLED);
    }
  }

  @Subscribe
  public void onExecuteTaskCreated(final DistributedExecutePlanEvent event) {
    // Both subscribers receive every DistributedExecutePlanEvent and filter on its type; isLocal
    // excludes the posting node, which already started the task itself.
    if (!event.isLocal() && event.getEventType().equals(EventType.CREATED)) {
      TaskInfo taskInfo = taskScheduler.getTaskById(event.getTaskId());
      // An id unknown to this node's scheduler is skipped with a warning and no work is scheduled.
      if (taskInfo == null) {
        log.warn("Task '{}' was not found. Skip", event.getTaskId());
        return;
      }
      executor.scheduleReconciliationWork(taskInfo.getConfiguration());
    }
  }

  @Subscribe
  public void onExecuteTaskCancelled(final DistributedExecutePlanEvent event) {
    if (!event.isLocal() && event.getEventType().equals(EventType.CANCELLED)) {
      executor.cancelReconciliationWork();
    }
  }

  private void distributeEvent(final TaskInfo taskInfo, final EventType eventType) {
    String taskId = taskInfo.getId();
    log.debug("Distributing request to create task {} across the cluster", taskId);
    eventManager.post(new DistributedExecutePlanEvent(eventType, taskId));
  }

  /**
   * Takes the first match in listing order and matches by type alone; if no execute task exists,
   * nothing is run.
   */
  private Optional<TaskInfo> getOptionalExecuteReconcilePlanTask() {
    return taskScheduler.listsTasks().stream()
        .filter(ReconcilePlanTaskManager::isExecuteTask)
        .findFirst();
  }

  /**
   * The constant goes first, so a null type id yields false instead of throwing.
   */
  private static boolean isExecuteTask(TaskInfo info) {
    return ExecuteReconcilePlanTaskDescriptor.TYPE_ID.equals(info.getConfiguration().getTypeId());
  }
}
