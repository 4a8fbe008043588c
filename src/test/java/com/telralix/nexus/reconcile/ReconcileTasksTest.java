/*
 * Runs the planning and execution tasks of the reconcile feature on the worked example through the
 * host's scheduler. Their results are read back over REST. Helpers flatten each detail to blobId →
 * "reason / action / state" and each plan to repository → state. Those maps are compared against
 * strings built from the Type and Action messages.
 */
package com.telralix.nexus.reconcile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import com.telralix.nexus.reconcile.strategy.BlobIntegrityCheckStrategy;
import com.telralix.nexus.reconcile.strategy.StrategyResult;
import com.telralix.nexus.reconcile.task.PlanReconciliationTask;
import com.telralix.nexus.reconcile.task.ReconcileTaskSupport;
import com.telralix.nexus.reconcile.task.TaskContext;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.repository.content.store.FormatStoreManager;
import org.sonatype.nexus.repository.manager.RepositoryManager;

import static com.telralix.nexus.reconcile.TestHost.EXECUTE_TASK;
import static com.telralix.nexus.reconcile.TestHost.PLAN_TASK;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The planning task and the execution task, run through the host's task scheduler.
 */
class ReconcileTasksTest
{
  @TempDir
  Path data;

  /**
   * A TreeMap keeps the blob ids sorted. If two details had the same blob id, the later one would
   * overwrite the earlier.
   */
  static Map<String, String> details(final TestHost host) throws Exception {
    Map<String, String> details = new TreeMap<>();
    for (JsonNode detail : host.get("/v1/plan/details").get("items")) {
      details.put(detail.get("blobId").asText(),
          detail.get("reason").asText() + " / " + detail.get("action").asText() + " / " + detail.get("state").asText());
    }
    return details;
  }

  /**
   * Keyed by repository, so of two plans with the same repository only the last listed is kept.
   */
  static Map<String, String> plans(final TestHost host) throws Exception {
    Map<String, String> plans = new TreeMap<>();
    host.get("/v1/plan").get("items").forEach(plan -> plans.put(plan.get("repository").asText(), plan.get("state").asText()));
    return plans;
  }

  /**
   * Builds the same text as details(), taking the reason and the action from their getMessage
   * texts. For example, BLOB_MISSED, NOTIFY and PLANNED give BLOB_MISSED's message followed by " /
   * Notify only / PLANNED".
   */
  static String expected(final Type type, final Action action, final PlanState state) {
    return type.getMessage() + " / " + action.getMessage() + " / " + state;
  }

  @Test
  void planningTaskPlansOneDetailPerBrokenBlob() throws Exception {
    TestHost.writeExample(data);
    try (TestHost host = new TestHost(data).start()) {
      host.runTask(PLAN_TASK, "dryRun", "true");

      // Each of the six broken blobs gets exactly one detail and the healthy b-ok gets none.
      assertEquals(Map.of(
          "b-noprops", expected(Type.CREATE_PROPERTIES_FILE, Action.RECREATE_BLOB_PROPERTIES, PlanState.PLANNED),
          "b-nobytes", expected(Type.BLOB_MISSED, Action.NOTIFY, PlanState.PLANNED),
          "b-deleted", expected(Type.BLOB_SOFT_DELETED, Action.RESTORE_SOFT_DELETE, PlanState.PLANNED),
          "b-norecord", expected(Type.BLOB_RECORD_MISSING, Action.RECREATE_RECORDS, PlanState.PLANNED),
          "b-orphan", expected(Type.BLOB_RECORD_AND_PROPERTIES_MISSING, Action.NOTIFY, PlanState.PLANNED),
          "b-gone", expected(Type.BLOB_DATA_MISSING, Action.DELETE_RECORDS, PlanState.PLANNED)), details(host));
      assertEquals(Map.of("r1", "PLANNED", "undefined", "PLANNED"), plans(host));
    }
  }

  @Test
  void planningTaskRecordsNoPreviousPlanWhenNothingIsBroken() throws Exception {
    try (TestHost host = new TestHost(data).start()) {
      host.runTask(PLAN_TASK, "dryRun", "true");

      // With nothing broken, the task still records one detail with an empty blob id and the
      // action NONE, and both that detail and its plan are already EXECUTED.
      assertEquals(Map.of("", expected(Type.NO_PREVIOUS_PLAN, Action.NONE, PlanState.EXECUTED)), details(host));
      assertEquals(Map.of("undefined", "EXECUTED"), plans(host));
    }
  }

  @Test
  void planningTaskBrowsesPastPagesOfOtherBlobStores() throws Exception {
    TestHost.writeExample(data);
    Path assets = data.resolve("assets.json");
    StringBuilder others = new StringBuilder("[");
    // Prepends BATCH_SIZE records on the blob store "other", so a whole batch of records belongs
    // to a store outside the scan. b-gone is still found, which shows the scan reads past that
    // batch.
    for (int i = 0; i < ReconcileTaskSupport.BATCH_SIZE; i++) {
      others.append(String.format("{\"repository\":\"r1\",\"path\":\"other/%d.txt\",\"blobStore\":\"other\","
          + "\"blobId\":\"o-%d\",\"blobCreated\":\"%s\",\"size\":5},", i, i, OffsetDateTime.now(ZoneOffset.UTC)));
    }
    // substring(1) drops the original array's opening bracket, so the example records follow the
    // trailing comma of the added ones.
    Files.writeString(assets, others + Files.readString(assets).substring(1));
    try (TestHost host = new TestHost(data).start()) {
      host.runTask(PLAN_TASK, "dryRun", "true", "blobstoreName", "default");

      assertEquals(expected(Type.BLOB_DATA_MISSING, Action.DELETE_RECORDS, PlanState.PLANNED), details(host).get("b-gone"));
    }
  }

  @Test
  void planningTaskCancelledDuringTheScanPlansNoDeletes() throws Exception {
    TestHost.writeExample(data);
    try (TestHost host = new TestHost(data).start()) {
      // The reference lets the anonymous strategy reach the task that is constructed around it.
      AtomicReference<PlanReconciliationTask> task = new AtomicReference<>();
      task.set(new PlanReconciliationTask(host.bean(NodeAccess.class), host.bean(BlobStoreManager.class),
          host.bean(RepositoryManager.class), host.bean(PlanManager.class), List.of(host.bean(FormatStoreManager.class)),
          new BlobIntegrityCheckStrategy()
          {
            @Override
            public StrategyResult check(final TaskContext context) {
              // Cancels the task at its first integrity check and takes no action, so the rest of
              // the scan runs cancelled.
              task.get().cancel();
              return StrategyResult.noAction();
            }
          }, host.bean(DateBasedLayoutEnabledDateContributor.class)));
      task.get().call();

      // A scan that was cancelled plans no detail of the data-missing type, which is the type
      // whose action deletes records.
      details(host).values().forEach(detail -> assertFalse(detail.startsWith(Type.BLOB_DATA_MISSING.getMessage()), detail));
    }
  }

  @Test
  void executionTaskCarriesOutThePlans() throws Exception {
    TestHost.writeExample(data);
    Path content = data.resolve("blobstores/default/content/vol-01/chap-01");
    Files.writeString(content.resolve("b-broken.bytes"), "hello");
    // b-broken has bytes and properties but no asset record, so the planning task gives it
    // RECREATE_RECORDS.
    Files.writeString(content.resolve("b-broken.properties"), "@Bucket.repo-name=r1\n@BlobStore.blob-name=docs/broken.txt\n");
    try (TestHost host = new TestHost(data).start()) {
      host.runTask(PLAN_TASK, "dryRun", "true");
      // the bytes go between planning and execution, so recreating the record throws
      Files.delete(content.resolve("b-broken.bytes"));

      host.runTask(EXECUTE_TASK);
      // the workers' pool is shut down once the run ends
      long deadline = System.currentTimeMillis() + 5_000;
      // Polls for up to 5 seconds, 50 ms apart, until no live thread has a name starting with
      // "Reconciliation".
      while (Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().startsWith("Reconciliation"))) {
        assertTrue(System.currentTimeMillis() < deadline, "reconciliation threads still alive");
        Thread.sleep(50);
      }

      // Checks each action's effect on disk: the properties file is recreated, the soft delete is
      // undone, norecord's record is recreated, gone's record is deleted, and no record is created
      // for broken.
      assertTrue(Files.readString(content.resolve("b-noprops.properties")).contains("@BlobStore.blob-name=docs/noprops.txt"));
      assertTrue(Files.readString(content.resolve("b-deleted.properties")).contains("deleted=false"));
      String assets = Files.readString(data.resolve("assets.json"));
      assertTrue(assets.contains("docs/norecord.txt"));
      assertFalse(assets.contains("docs/gone.txt"));
      assertFalse(assets.contains("docs/broken.txt"));
      Map<String, String> details = details(host);
      // Only b-broken fails. The other six details from the example are EXECUTED, and both plans
      // still end up EXECUTED.
      assertEquals(expected(Type.BLOB_RECORD_MISSING, Action.RECREATE_RECORDS, PlanState.FAILED), details.remove("b-broken"));
      details.values().forEach(detail -> assertTrue(detail.endsWith(" / EXECUTED"), detail));
      assertEquals(6, details.size());
      assertEquals(Map.of("r1", "EXECUTED", "undefined", "EXECUTED"), plans(host));
    }
  }
}
