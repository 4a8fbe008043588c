package com.telralix.nexus.reconcile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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

  static Map<String, String> details(final TestHost host) throws Exception {
    Map<String, String> details = new TreeMap<>();
    for (JsonNode detail : host.get("/v1/plan/details").get("items")) {
      details.put(detail.get("blobId").asText(),
          detail.get("reason").asText() + " / " + detail.get("action").asText() + " / " + detail.get("state").asText());
    }
    return details;
  }

  static Map<String, String> plans(final TestHost host) throws Exception {
    Map<String, String> plans = new TreeMap<>();
    host.get("/v1/plan").get("items").forEach(plan -> plans.put(plan.get("repository").asText(), plan.get("state").asText()));
    return plans;
  }

  static String expected(final Type type, final Action action, final PlanState state) {
    return type.getMessage() + " / " + action.getMessage() + " / " + state;
  }

  @Test
  void planningTaskPlansOneDetailPerBrokenBlob() throws Exception {
    TestHost.writeExample(data);
    try (TestHost host = new TestHost(data).start()) {
      host.runTask(PLAN_TASK, "dryRun", "true");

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

      assertEquals(Map.of("", expected(Type.NO_PREVIOUS_PLAN, Action.NONE, PlanState.EXECUTED)), details(host));
      assertEquals(Map.of("undefined", "EXECUTED"), plans(host));
    }
  }

  @Test
  void executionTaskCarriesOutThePlans() throws Exception {
    TestHost.writeExample(data);
    Path content = data.resolve("blobstores/default/content/vol-01/chap-01");
    Files.writeString(content.resolve("b-broken.bytes"), "hello");
    Files.writeString(content.resolve("b-broken.properties"), "@Bucket.repo-name=r1\n@BlobStore.blob-name=docs/broken.txt\n");
    try (TestHost host = new TestHost(data).start()) {
      host.runTask(PLAN_TASK, "dryRun", "true");
      // the bytes go between planning and execution, so recreating the record throws
      Files.delete(content.resolve("b-broken.bytes"));

      host.runTask(EXECUTE_TASK);

      assertTrue(Files.readString(content.resolve("b-noprops.properties")).contains("@BlobStore.blob-name=docs/noprops.txt"));
      assertTrue(Files.readString(content.resolve("b-deleted.properties")).contains("deleted=false"));
      String assets = Files.readString(data.resolve("assets.json"));
      assertTrue(assets.contains("docs/norecord.txt"));
      assertFalse(assets.contains("docs/gone.txt"));
      assertFalse(assets.contains("docs/broken.txt"));
      Map<String, String> details = details(host);
      assertEquals(expected(Type.BLOB_RECORD_MISSING, Action.RECREATE_RECORDS, PlanState.FAILED), details.remove("b-broken"));
      details.values().forEach(detail -> assertTrue(detail.endsWith(" / EXECUTED"), detail));
      assertEquals(6, details.size());
      assertEquals(Map.of("r1", "EXECUTED", "undefined", "EXECUTED"), plans(host));
    }
  }
}
