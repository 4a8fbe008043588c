/*
 * Boots the example host on a temporary data folder and checks what its lifecycle components do at
 * start and restart. Task files, key-value files and blob folders are written before start, so the
 * host reads them on boot. After that the tests drive the host through its scheduler, REST calls
 * and posted events. Several tests restart the host on the same folder to show that state persists
 * across boots, or that work is done once.
 */
package com.telralix.nexus.reconcile;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Properties;

import com.telralix.nexus.reconcile.datastore.ReconcilePlanStore;
import com.telralix.nexus.reconcile.task.CancellationToken;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Throwables;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.distributed.event.service.api.EventType;
import org.sonatype.nexus.kv.GlobalKeyValueStore;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.scheduling.TaskInfo;
import org.sonatype.nexus.scheduling.TaskScheduler;

import static com.telralix.nexus.reconcile.ReconcileTasksTest.plans;
import static com.telralix.nexus.reconcile.TestHost.EXECUTE_TASK;
import static com.telralix.nexus.reconcile.TestHost.PLAN_TASK;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The components that the host starts: boot services, the task listener, the cleanup job, the
 * date-based layout guards and the upgrade step.
 */
class LifecycleComponentsTest
{
  /**
   * Each test gets a fresh folder, so no tasks, plans or files carry over from another test.
   */
  @TempDir
  Path data;

  /**
   * Sorted so the assertions do not depend on the order in which the scheduler lists its tasks.
   */
  List<String> taskNames(final TestHost host) {
    return host.bean(TaskScheduler.class).listsTasks().stream()
        .map(task -> task.getConfiguration().getName()).sorted().toList();
  }

  @Test
  void bootServicesCreateEachTaskOnce() throws Exception {
    // Seeds two execute tasks of the same type and no plan task. The assertion below expects one
    // task of each kind after boot: the duplicate is gone and the missing planning task is added.
    Files.writeString(data.resolve("tasks.json"), "["
        + "{\"id\":\"a\",\"typeId\":\"" + EXECUTE_TASK + "\",\"name\":\"Execute Data Repair\"},"
        + "{\"id\":\"b\",\"typeId\":\"" + EXECUTE_TASK + "\",\"name\":\"Execute Data Repair\"}]");
    try (TestHost host = new TestHost(data).start()) {
      assertEquals(List.of("Execute Data Repair", "Plan Data Repair"), taskNames(host));
      // The planning task created at boot carries a sinceMinutes of "30".
      assertEquals("30", host.task(PLAN_TASK).getConfiguration().getString("sinceMinutes"));
    }
  }

  @Test
  void taskManagerChainsTasksAndFollowsOtherNodes() throws Exception {
    TestHost.writeExample(data);
    try (TestHost host = new TestHost(data).start()) {
      // Without dryRun, the planning task is followed by the execution task, so the r1 plan ends
      // up EXECUTED.
      host.runTask(PLAN_TASK);
      assertEquals("EXECUTED", plans(host).get("r1"));

      host.runTask(PLAN_TASK, "dryRun", "true");
      int planId = host.get("/v1/plan").get("items").get(0).get("id").asInt();
      // Executing a plan by id passes it to the execution task. Once the run is over, planIds is
      // unset again on that task's configuration.
      host.call("PUT", "/v1/plan/" + planId);
      host.awaitIdle();
      assertNull(host.task(EXECUTE_TASK).getConfiguration().getString("planIds"));

      host.runTask(PLAN_TASK, "dryRun", "true");
      EventManager events = host.bean(EventManager.class);
      String executeTask = host.task(EXECUTE_TASK).getId();
      // An event with no remote node id is treated as this node's own event and ignored, so the
      // plan stays PLANNED.
      events.post(new DistributedExecutePlanEvent(EventType.CREATED, executeTask));
      assertEquals("PLANNED", plans(host).get("r1"));
      DistributedExecutePlanEvent remote = new DistributedExecutePlanEvent(EventType.CREATED, executeTask);
      // With a remote node id set, the same event makes this node run the execution task.
      remote.setRemoteNodeId("node-2");
      events.post(remote);
      assertEquals("EXECUTED", plans(host).get("r1"));

      CancellationToken token = host.bean(CancellationToken.class);
      events.post(new DistributedExecutePlanEvent(EventType.CANCELLED, executeTask));
      // A local cancel leaves the shared cancellation token untouched, while the remote cancel
      // below sets it.
      assertFalse(token.isCancelRequested());
      DistributedExecutePlanEvent remoteCancel = new DistributedExecutePlanEvent(EventType.CANCELLED, executeTask);
      remoteCancel.setRemoteNodeId("node-2");
      events.post(remoteCancel);
      assertTrue(token.isCancelRequested());
    }
  }

  @Test
  void cleanupJobRemovesPlansOlderThanTheSetting() throws Exception {
    // With daysAgo 7, a plan created 8 days ago is past the limit and a plan created 6 days ago is
    // not.
    try (TestHost host = new TestHost(data, "nexus.reconcile.cleanup.daysAgo", "7").start()) {
      ReconcilePlanStore store = host.bean(ReconcilePlanStore.class);
      TaskConfiguration configuration = new TaskConfiguration();
      int old = store.create("r1", "default", configuration, PlanState.PLANNED, OffsetDateTime.now().minusDays(8));
      int recent = store.create("r1", "default", configuration, PlanState.PLANNED, OffsetDateTime.now().minusDays(6));

      // The cleanup runs after start, so a restart is needed to trigger it on the plans just
      // created.
      host.restart();

      store = host.bean(ReconcilePlanStore.class);
      // The cleanup is polled for up to 10 seconds, 50 ms apart, because it completes
      // asynchronously after start.
      long deadline = System.currentTimeMillis() + 10_000;
      while (store.read(old).isPresent() && System.currentTimeMillis() < deadline) {
        Thread.sleep(50);
      }
      assertFalse(store.read(old).isPresent());
      assertTrue(store.read(recent).isPresent());
    }
    // A daysAgo of 0 makes start fail, and the root cause carries the validation message.
    Exception refused = assertThrows(Exception.class,
        () -> new TestHost(data, "nexus.reconcile.cleanup.daysAgo", "0").start());
    assertEquals("nexus.reconcile.cleanup.daysAgo must be larger than 0", Throwables.getRootCause(refused).getMessage());
  }

  @Test
  void dateBasedLayoutDateIsWrittenOnceAndGuarded() throws Exception {
    try (TestHost host = new TestHost(data).start()) {
      // At the first boot, the contributor records an enable date and the layout flag is set to
      // true in the global key-value store.
      OffsetDateTime enabled = host.bean(DateBasedLayoutEnabledDateContributor.class).getDateBasedLayoutEnabledDate();
      assertNotNull(enabled);
      assertEquals(true, host.bean(GlobalKeyValueStore.class).getBoolean("nexus.blobstore.datebased.layout.enabled")
          .orElse(false));
      // Waiting past a full second means that a date rewritten at restart would differ, so an
      // equal date shows it was written only once.
      Thread.sleep(1100); // the date is kept to the second
      host.restart();
      assertEquals(enabled, host.bean(DateBasedLayoutEnabledDateContributor.class).getDateBasedLayoutEnabledDate());
    }
  }

  @Test
  void planningReadsDateFoldersOnceTheLayoutWasEnabledBefore() throws Exception {
    Properties kv = new Properties();
    // An enable date in the past tells the planning task that date-based folders may already hold
    // blobs.
    kv.setProperty("nexus.blobstore.datebased.layout.enabled.date", "2020-01-01 00:00:00 Z");
    try (OutputStream out = Files.newOutputStream(data.resolve("kv.properties"))) {
      kv.store(out, null);
    }
    // The folder time is truncated to minutes and named through BlobRef's formatter, which matches
    // how the planning task reads it back as datePathRef.
    OffsetDateTime folder = OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MINUTES);
    Path dir = Files.createDirectories(data.resolve("blobstores/default/content/" + BlobRef.DATE_TIME_FORMATTER.format(folder)));
    Files.writeString(dir.resolve("b-dated.bytes"), "hello");
    try (TestHost host = new TestHost(data).start()) {
      host.runTask(PLAN_TASK, "dryRun", "true");

      JsonNode detail = host.get("/v1/plan/details").get("items").get(0);
      assertEquals("b-dated", detail.get("blobId").asText());
      assertEquals(folder, OffsetDateTime.parse(detail.get("datePathRef").asText()));
    }
  }

  @Test
  void upgradeRemovesOldRebuildTasks() throws Exception {
    // Seeds one task of the old rebuild type next to an unrelated task. After the upgrade, only
    // the rebuild task is removed.
    Files.writeString(data.resolve("tasks.json"), "["
        + "{\"id\":\"old\",\"typeId\":\"blobstore.rebuildComponentDB\",\"name\":\"Rebuild\"},"
        + "{\"id\":\"other\",\"typeId\":\"other.task\",\"name\":\"Other\"}]");
    try (TestHost host = new TestHost(data).start()) {
      List<TaskInfo> tasks = host.bean(TaskScheduler.class).listsTasks();
      assertTrue(tasks.stream().noneMatch(task -> task.getId().equals("old")));
      assertTrue(tasks.stream().anyMatch(task -> task.getId().equals("other")));
    }
  }
}
