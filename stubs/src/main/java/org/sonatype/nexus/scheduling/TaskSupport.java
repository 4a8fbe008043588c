// Stand-in for the host's TaskSupport.
package org.sonatype.nexus.scheduling;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.logging.task.TaskLogger;
import org.sonatype.nexus.logging.task.TaskLoggerHelper;

/**
 * Base of a task: the scheduler calls configure and setTaskInfo, then call.
 */
public abstract class TaskSupport
    extends ComponentSupport
    implements Callable<Object>
{
  private final TaskConfiguration configuration = new TaskConfiguration();

  private TaskInfo taskInfo;

  private volatile boolean canceled;

  public void configure(final TaskConfiguration taskConfiguration) {
    configuration.apply(taskConfiguration);
  }

  public TaskConfiguration getConfiguration() {
    return configuration;
  }

  public void setTaskInfo(final TaskInfo taskInfo) {
    this.taskInfo = taskInfo;
  }

  public TaskInfo getTaskInfo() {
    return taskInfo;
  }

  public String getId() {
    return configuration.getId();
  }

  public String getName() {
    return configuration.getName();
  }

  public void cancel() {
    canceled = true;
  }

  public boolean isCanceled() {
    return canceled;
  }

  @Override
  public Object call() throws Exception {
    // This stub only runs execute, whereas the host's call also starts a task logger for the
    // thread and finishes it afterwards, so here runAsyncWithTaskLogger finds a logger only if the
    // caller started one.
    return execute();
  }

  protected abstract Object execute() throws Exception;

  public abstract String getMessage();

  /**
   * Runs the work on the executor with the caller's task logger in place.
   */
  protected CompletableFuture<Void> runAsyncWithTaskLogger(final Runnable runnable, final Executor executor) {
    TaskLogger taskLogger = TaskLoggerHelper.get();
    return CompletableFuture.runAsync(() -> {
      if (taskLogger != null) {
        TaskLoggerHelper.start(taskLogger);
      }
      try {
        runnable.run();
      }
      finally {
        TaskLoggerHelper.finish();
      }
    }, executor);
  }
}
