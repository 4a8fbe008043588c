/*
 * Scheduled task that checks every blob store for move conflicts and then hands its configuration
 * to ReconcilePlanExecutor. Before the checks it copies "planIds" from the task info into its own
 * configuration. Any conflicting "repository.move" task, or any unfinished move record for a blob
 * store, throws and stops the run before work is scheduled. Cancelling also cancels the executor's
 * work.
 */
package com.telralix.nexus.reconcile.task;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.repository.move.ChangeRepositoryBlobStoreConfiguration;
import org.sonatype.nexus.repository.move.ChangeRepositoryBlobStoreStore;
import org.sonatype.nexus.scheduling.Cancelable;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.scheduling.TaskSupport;
import org.sonatype.nexus.scheduling.TaskUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.logging.task.TaskLoggingMarkers.TASK_LOG_ONLY;

/**
 * Task to execute a reconcile plan
 */
@ConditionalOnEdition(
    pro = true,
    community = true)
@Component
@Scope("prototype")
public class ExecuteReconcilePlanTask
    extends TaskSupport
    implements Cancelable
{

  private final ReconcilePlanExecutor executor;

  private final TaskUtils taskUtils;

  private final BlobStoreManager blobStoreManager;

  private final ChangeRepositoryBlobStoreStore changeBlobstoreStore;

  @Inject
  public ExecuteReconcilePlanTask(
      final ReconcilePlanExecutor executor,
      final TaskUtils taskUtils,
      final BlobStoreManager blobStoreManager,
      @Nullable final ChangeRepositoryBlobStoreStore changeBlobstoreStore)
  {
    this.executor = checkNotNull(executor);
    this.taskUtils = checkNotNull(taskUtils);
    this.blobStoreManager = checkNotNull(blobStoreManager);
    this.changeBlobstoreStore = changeBlobstoreStore;
  }

  @VisibleForTesting
  void checkForConflicts(final String blobStoreName) {
    taskUtils.checkForConflictingTasks(
        getId(),
        getName(),
        Collections.singletonList("repository.move"),
        ImmutableMap.of(
            "moveInitialBlobstore", Collections.singletonList(blobStoreName),
            "moveTargetBlobstore", Collections.singletonList(blobStoreName)
        ));
    checkForUnfinishedMoveTask(blobStoreName);
  }

  private void checkForUnfinishedMoveTask(String blobStoreName) {
    // The store may be null when it is not injected. In that case the list is empty and no move
    // ever blocks the task.
    List<ChangeRepositoryBlobStoreConfiguration> existingMoves =
        Optional.ofNullable(changeBlobstoreStore)
            .map(store -> store.findByBlobStoreName(blobStoreName))
            .orElseGet(Collections::emptyList);
    if (!existingMoves.isEmpty()) {
      log.info(TASK_LOG_ONLY, "found {} unfinished move tasks using blobstore '{}', unable to run task '{}'",
          existingMoves.size(), blobStoreName, getName());
      throw new IllegalStateException(
          String.format("found unfinished move task using blobstore '%s', task can't be executed", blobStoreName));
    }
  }

  @Override
  protected Void execute() {
    // Runs first so the configuration passed to the executor carries the plan ids from the task
    // info.
    syncWithTaskInfo();
    // Every blob store is checked, not just the ones in the plans. The first exception ends
    // execute before anything is scheduled.
    blobStoreManager.browse()
        .forEach(blobStore -> checkForConflicts(blobStore.getBlobStoreConfiguration().getName()));
    executor.scheduleReconciliationWork(getConfiguration());
    return null;
  }

  @Override
  public void cancel() {
    // The task's own cancel runs first, then the executor is told to stop the reconciliation work.
    super.cancel();
    executor.cancelReconciliationWork();
  }

  @Override
  public String getMessage() {
    return "Uses blobs in a blobstore to restore assets to a repository";
  }

  private void syncWithTaskInfo() {
    // copy the plan ids from the task info configuration into this task's configuration
    TaskConfiguration taskInfoConfiguration = getTaskInfo().getConfiguration();
    // When the task info has no "planIds", the null default is what gets set here.
    getConfiguration().setString("planIds", taskInfoConfiguration.getString("planIds", null));
  }
}
