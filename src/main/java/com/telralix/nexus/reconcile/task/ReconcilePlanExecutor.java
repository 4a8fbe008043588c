/*
 * Runs one reconciliation pass by submitting the same ExecuteReconcilePlanService callable to a
 * fixed pool of threads and blocking until every copy ends. Before the work starts, it hands the
 * task configuration to the service, clears the shared CancellationToken and starts task logging.
 * Cancellation only sets that token, so the running workers have to notice it themselves. The
 * component has prototype scope, so each injection gets its own task and future lists.
 */
package com.telralix.nexus.reconcile.task;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.property.SystemPropertiesHelper;
import org.sonatype.nexus.logging.task.TaskLogInfo;
import org.sonatype.nexus.logging.task.TaskLoggerFactory;
import org.sonatype.nexus.logging.task.TaskLoggerHelper;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.thread.NexusThreadFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Runs the reconciliation work on a pool of threads.
 */
@ConditionalOnEdition(pro = true, community = true)
@Component
@Scope("prototype")
public class ReconcilePlanExecutor extends ComponentSupport {

  /**
   * Read once when the class loads and defaults to 4; a value of zero or less makes
   * numberOfThreads fall back to the processor count.
   */
  private static final int MAX_THREADS = SystemPropertiesHelper.getInteger("nexus.reconcile.plan.threadPoolSize", 4);

  private final ExecuteReconcilePlanService executeReconcilePlanService;
  private final CancellationToken cancellationToken;
  private final int maxThreads;

  /**
   * Holds the callables submitted by scheduleReconciliationWork; each entry is the same service
   * instance.
   */
  private final List<Callable<Boolean>> tasks = new ArrayList<>();

  /**
   * Set by scheduleReconciliationWork and read by waitAllTasksFinished, so waitAllTasksFinished
   * must only run after submission.
   */
  private List<Future<Boolean>> futures;

  @Inject
  public ReconcilePlanExecutor(
      final ExecuteReconcilePlanService executeReconcilePlanService,
      final CancellationToken cancellationToken)
  {
    this.executeReconcilePlanService = executeReconcilePlanService;
    this.cancellationToken = cancellationToken;
    // The thread count is fixed per executor instance when it is constructed.
    this.maxThreads = numberOfThreads();
  }

  /**
   * Calculates the number of threads to use for reconciliation.
   *
   * @return The number of threads to use.
   */
  public static int numberOfThreads() {
    // For example, a pool size property of 0 on a machine with 8 processors gives 8 threads; the
    // default gives 4.
    return (MAX_THREADS > 0) ? MAX_THREADS : Runtime.getRuntime().availableProcessors();
  }

  /**
   * Starts the reconciliation process with the provided task configuration.
   *
   * @param configuration The task configuration.
   */
  public void scheduleReconciliationWork(final TaskConfiguration configuration)
  {
    // The configuration is given to the service and the token is cleared before any worker is
    // submitted, so every thread sees this run's settings and no cancellation left from an earlier
    // run.
    executeReconcilePlanService.setTaskConfiguration(configuration);
    cancellationToken.resetCancellation();
    startTaskLogging(configuration);
    log.info("Reconciliation started");
    ExecutorService executorService = Executors.newFixedThreadPool(maxThreads,
        new NexusThreadFactory("Reconciliation", "Reconciliation", 1));
    // Adds maxThreads references to one service object, so all pool threads run the same call() on
    // shared state at the same time.
    tasks.addAll(Collections.nCopies(maxThreads, executeReconcilePlanService));
    // Submission starts the work right away; the futures are kept so the caller can wait for them.
    futures = tasks.stream().map(executorService::submit).collect(Collectors.toList());
    waitAllTasksFinished();
    // Called only after every future has finished or failed, so the pool threads are released once
    // the pass ends.
    executorService.shutdown();
    log.info("Reconciliation finished");
  }

  /**
   * Waits for all reconciliation tasks to finish.
   */
  private void waitAllTasksFinished()
  {
    // Each future is waited on in turn, and a failure in one is logged without stopping the wait
    // for the rest; the Boolean results are discarded.
    for (Future<Boolean> future : futures) {
      try {
        if (!future.isCancelled()) {
          future.get();
        }
        else {
          log.info("Task was already cancelled");
        }
      }
      catch (InterruptedException e) {
        log.warn("Task was interrupted while waiting");
        // Restores the interrupt flag that get() cleared, so code above this call can still see
        // the interrupt.
        Thread.currentThread().interrupt();
      }
      catch (ExecutionException e) {
        log.error("Execution exception:", e.getCause());
      }
      catch (CancellationException e) {
        log.info("Task was cancelled.");
      }
    }
  }

  /**
   * Cancels the reconciliation work.
   */
  public void cancelReconciliationWork() {
    // Only flags the shared token; it neither interrupts the threads nor cancels the futures.
    cancellationToken.requestCancellation();
  }

  /**
   * Starts logging the task.
   *
   * @param configuration The task configuration.
   */
  private void startTaskLogging(final TaskLogInfo configuration) {
    // The task configuration is passed as the TaskLogInfo that the task logger is built from.
    TaskLoggerHelper.start(TaskLoggerFactory.create(this, log, configuration));
  }

}
