// Stand-in for the host's TaskLoggerHelper.
package org.sonatype.nexus.logging.task;

/**
 * Holds the task logger of the current thread.
 */
public final class TaskLoggerHelper
{
  private static final ThreadLocal<TaskLogger> current = new ThreadLocal<>();

  private TaskLoggerHelper() {
  }

  public static void start(final TaskLogger taskLogger) {
    current.set(taskLogger);
    taskLogger.start();
  }

  public static TaskLogger get() {
    return current.get();
  }

  public static void finish() {
    TaskLogger taskLogger = current.get();
    if (taskLogger != null) {
      taskLogger.finish();
      current.remove();
    }
  }
}
