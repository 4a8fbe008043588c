// Example host: the task scheduler, with its tasks kept in <data>/tasks.json.
package host.tasks;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.logging.task.TaskLoggerFactory;
import org.sonatype.nexus.logging.task.TaskLoggerHelper;
import org.sonatype.nexus.scheduling.Cancelable;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.scheduling.TaskDescriptorSupport;
import org.sonatype.nexus.scheduling.TaskInfo;
import org.sonatype.nexus.scheduling.TaskRemovedException;
import org.sonatype.nexus.scheduling.TaskScheduler;
import org.sonatype.nexus.scheduling.TaskSupport;
import org.sonatype.nexus.scheduling.TaskUtils;
import org.sonatype.nexus.scheduling.UpgradeTaskScheduler;
import org.sonatype.nexus.scheduling.events.TaskEventCanceled;
import org.sonatype.nexus.scheduling.events.TaskEventStarted;
import org.sonatype.nexus.scheduling.events.TaskEventStoppedDone;
import org.sonatype.nexus.scheduling.schedule.Schedule;
import org.sonatype.nexus.scheduling.schedule.ScheduleFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Every schedule is manual: a task runs when asked to, on a worker thread, as a new task bean.
 * Tasks queued for the upgrade run once, without being stored, when the host has started.
 */
@Component
public class HostTaskScheduler
    extends ComponentSupport
    implements TaskScheduler, UpgradeTaskScheduler, TaskUtils
{
  private final ObjectMapper mapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

  private final ExecutorService workers = Executors.newCachedThreadPool();

  private final ScheduleFactory scheduleFactory = new ScheduleFactory();

  private final ApplicationContext context;

  private final EventManager eventManager;

  private final List<TaskDescriptorSupport> descriptors;

  private final Path file;

  private final List<HostTaskInfo> tasks = new ArrayList<>();

  private final List<TaskConfiguration> upgradeTasks = new ArrayList<>();

  @SuppressWarnings("unchecked")
  public HostTaskScheduler(
      @Value("${host.data:data}") final String dataDir,
      final ApplicationContext context,
      final EventManager eventManager,
      final List<TaskDescriptorSupport> descriptors) throws IOException
  {
    this.context = context;
    this.eventManager = eventManager;
    this.descriptors = descriptors;
    this.file = Path.of(dataDir, "tasks.json");
    if (Files.exists(file)) {
      for (Map<String, String> entry : mapper.readValue(file.toFile(), Map[].class)) {
        TaskConfiguration configuration = new TaskConfiguration();
        entry.forEach(configuration::setString);
        tasks.add(new HostTaskInfo(configuration));
      }
    }
  }

  @Override
  public TaskConfiguration createTaskConfigurationInstance(final String typeId) {
    descriptor(typeId);
    TaskConfiguration configuration = new TaskConfiguration();
    configuration.setId(UUID.randomUUID().toString());
    configuration.setTypeId(typeId);
    return configuration;
  }

  @Override
  public ScheduleFactory getScheduleFactory() {
    return scheduleFactory;
  }

  /**
   * A configuration whose id is scheduled already replaces that task's configuration.
   */
  @Override
  public synchronized TaskInfo scheduleTask(final TaskConfiguration configuration, final Schedule schedule) {
    // The schedule argument is never read, so a task runs only through runNow, unlike Nexus, which
    // fires it at the times the schedule gives.
    descriptor(configuration.getTypeId()).completeConfiguration(configuration);
    HostTaskInfo task = (HostTaskInfo) getTaskById(configuration.getId());
    if (task == null) {
      task = new HostTaskInfo(configuration);
      tasks.add(task);
    }
    else {
      task.configuration = configuration;
    }
    save();
    return task;
  }

  @Override
  public synchronized List<TaskInfo> listsTasks() {
    return List.copyOf(tasks);
  }

  @Override
  public synchronized TaskInfo getTaskById(final String id) {
    return tasks.stream().filter(task -> task.getId().equals(id)).findFirst().orElse(null);
  }

  @Override
  public synchronized void schedule(final TaskConfiguration configuration) {
    upgradeTasks.add(configuration);
  }

  public void runUpgradeTasks() throws Exception {
    for (TaskConfiguration configuration : upgradeTasks) {
      TaskSupport task = newTask(configuration);
      task.call();
    }
    upgradeTasks.clear();
  }

  @Override
  public void checkForConflictingTasks(
      final String currentTaskId,
      final String currentTaskName,
      final List<String> conflictingTypeIds,
      final Map<String, List<String>> conflictingConfiguration)
  {
    listsTasks().stream()
        .map(HostTaskInfo.class::cast)
        .filter(task -> task.running != null && !task.getId().equals(currentTaskId))
        .filter(task -> conflictingTypeIds.contains(task.getTypeId()))
        .forEach(task -> conflictingConfiguration.forEach((key, values) -> {
          if (values.contains(task.getConfiguration().getString(key))) {
            throw new IllegalStateException(String.format("Task '%s' conflicts with running task '%s' on %s",
                currentTaskName, task.getConfiguration().getName(), key));
          }
        }));
  }

  public void shutdown() {
    workers.shutdownNow();
  }

  private TaskDescriptorSupport descriptor(final String typeId) {
    return descriptors.stream().filter(descriptor -> descriptor.getId().equals(typeId)).findFirst()
        .orElseThrow(() -> new IllegalArgumentException("Unknown task type: " + typeId));
  }

  private TaskSupport newTask(final TaskConfiguration configuration) {
    TaskSupport task = context.getBean(descriptor(configuration.getTypeId()).getType());
    task.configure(configuration);
    return task;
  }

  private synchronized void save() {
    try {
      Files.createDirectories(file.getParent());
      mapper.writeValue(file.toFile(), tasks.stream().map(task -> task.configuration.asMap()).toList());
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public class HostTaskInfo
      implements TaskInfo
  {
    private TaskConfiguration configuration;

    private TaskSupport running;

    HostTaskInfo(final TaskConfiguration configuration) {
      this.configuration = configuration;
    }

    @Override
    public String getId() {
      return configuration.getId();
    }

    @Override
    public String getTypeId() {
      return configuration.getTypeId();
    }

    @Override
    public TaskConfiguration getConfiguration() {
      return configuration;
    }

    public synchronized boolean isRunning() {
      return running != null;
    }

    /**
     * Refused while the task runs.
     */
    @Override
    public synchronized TaskInfo runNow() throws TaskRemovedException {
      if (getTaskById(getId()) == null) {
        throw new TaskRemovedException("Task " + getId() + " was removed");
      }
      if (running != null) {
        throw new IllegalStateException("Task " + getId() + " is already running");
      }
      TaskSupport task = newTask(configuration);
      task.setTaskInfo(this);
      running = task;
      workers.submit(() -> run(task));
      return this;
    }

    private void run(final TaskSupport task) {
      TaskLoggerHelper.start(TaskLoggerFactory.create(task, log, configuration));
      eventManager.post(new TaskEventStarted(this));
      try {
        task.call();
      }
      catch (Exception e) {
        log.error("Task {} failed", getId(), e);
      }
      finally {
        TaskLoggerHelper.finish();
      }
      // posted while the task still counts as running, so that a task it starts runs before this one ends
      if (!task.isCanceled()) {
        // A task whose call threw still gets TaskEventStoppedDone here, where Nexus posts
        // TaskEventStoppedFailed.
        eventManager.post(new TaskEventStoppedDone(this));
      }
      synchronized (this) {
        running = null;
      }
    }

    /**
     * Cancels the running task, if any.
     */
    public void stop() {
      TaskSupport task;
      synchronized (this) {
        task = running;
      }
      if (task != null) {
        if (task instanceof Cancelable cancelable) {
          cancelable.cancel();
        }
        else {
          task.cancel();
        }
        eventManager.post(new TaskEventCanceled(this));
      }
    }

    @Override
    public boolean remove() {
      synchronized (HostTaskScheduler.this) {
        boolean removed = tasks.remove(this);
        save();
        return removed;
      }
    }
  }
}
