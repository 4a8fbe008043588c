/*
 * Exercises the /v1/plan REST resource over real HTTP. Each test starts from a dry-run plan of the
 * worked example, which yields one plan for r1 and one for "undefined". Tests compare status
 * codes, item counts and continuation-token paging, and check that plans move to EXECUTED or get
 * removed.
 */
package com.telralix.nexus.reconcile;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.scheduling.TaskConfiguration;

import static com.telralix.nexus.reconcile.ReconcileTasksTest.plans;
import static com.telralix.nexus.reconcile.TestHost.PLAN_TASK;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The /v1/plan resource over HTTP, on the plans of the worked example.
 */
class ReconcilePlanResourceTest
{
  @TempDir
  Path data;

  TestHost host;

  int r1Plan;

  int undefinedPlan;

  /**
   * The dry run keeps both plans PLANNED, so the tests can execute or delete them themselves.
   */
  @BeforeEach
  void planExample() throws Exception {
    TestHost.writeExample(data);
    host = new TestHost(data).start();
    host.runTask(PLAN_TASK, "dryRun", "true");
    // Any plan whose repository is not r1 is taken as the undefined plan. The example yields
    // exactly these two.
    for (JsonNode plan : host.get("/v1/plan").get("items")) {
      if (plan.get("repository").asText().equals("r1")) {
        r1Plan = plan.get("id").asInt();
      }
      else {
        undefinedPlan = plan.get("id").asInt();
      }
    }
  }

  @AfterEach
  void stop() {
    host.close();
  }

  @Test
  void readsPlansAndDetails() throws Exception {
    assertEquals(2, host.get("/v1/plan").get("items").size());
    // r1's five planned details are noprops, nobytes, deleted, norecord and gone. The sixth
    // finding, b-orphan, has no repository and goes into the undefined plan.
    assertEquals(5, host.get("/v1/plan/details?planId=" + r1Plan + "&state=PLANNED").get("items").size());
    JsonNode undefined = host.get("/v1/plan/details?repository=undefined").get("items");
    assertEquals("b-orphan", undefined.get(0).get("blobId").asText());
    assertEquals(1, undefined.size());
    JsonNode plan = host.get("/v1/plan/" + r1Plan);
    assertEquals("r1", plan.get("repository").asText());
    assertEquals(5, plan.get("details").size());
    // An unknown plan id gives 404, both for the plan and for its details listing.
    assertEquals(404, host.call("GET", "/v1/plan/999").statusCode());
    assertEquals(404, host.call("GET", "/v1/plan/details?planId=999").statusCode());
  }

  @Test
  void listingsPageByTheConfiguredPageSize() throws Exception {
    host.close();
    // The host restarts on the same data folder with a page size of 2, and the two plans from
    // setup are still there.
    host = new TestHost(data, "nexus.blobstore.reconcile.browsePlansPageSize", "2").start();
    JsonNode plans = host.get("/v1/plan");
    assertEquals(2, plans.get("items").size());
    // Two plans fill the first page exactly, so the page reached by its token is empty.
    assertEquals(0, host.get("/v1/plan?continuationToken=" + plans.get("continuationToken").asText()).get("items").size());

    String token = host.get("/v1/plan/" + r1Plan).get("continuationToken").asText();
    // The plan-with-details response pages its details too: five details at two per page leave two
    // on the second page.
    assertEquals(2, host.get("/v1/plan/" + r1Plan + "?continuationToken=" + token).get("details").size());
    Set<String> blobIds = new HashSet<>();
    // An empty suffix makes the first request go without a token. A null token in a response ends
    // the loop.
    String next = "";
    do {
      JsonNode page = host.get("/v1/plan/details?planId=" + r1Plan + next);
      page.get("items").forEach(detail -> blobIds.add(detail.get("blobId").asText()));
      next = page.get("continuationToken").isNull() ? null : "&continuationToken=" + page.get("continuationToken").asText();
    }
    while (next != null);
    // Five details at two per page come as pages of 2, 2 and 1. Collecting five distinct blob ids
    // shows that all five were reached across the pages.
    assertEquals(5, blobIds.size());
  }

  @Test
  void createConfiguresAndRunsThePlanningTask() throws Exception {
    // Query parameters are copied into the planning task's configuration. sinceDays makes the task
    // scope "duration".
    assertEquals(204, host.call("POST", "/v1/plan?repositories=r1&blobStores=default&sinceDays=2").statusCode());
    host.awaitIdle();

    TaskConfiguration configuration = host.task(PLAN_TASK).getConfiguration();
    assertEquals("r1", configuration.getString("repositoryName"));
    assertEquals("default", configuration.getString("blobstoreName"));
    assertEquals("2", configuration.getString("sinceDays"));
    assertEquals("duration", configuration.getString("taskScope"));
    // not a dry run, so the execution task ran after the planning task
    assertEquals("EXECUTED", plans(host).get("r1"));
    // An end date before the start date is rejected with 400, and so is an unknown blob store.
    assertEquals(400, host.call("POST", "/v1/plan?startDate=12/02/2025&endDate=12/01/2025").statusCode());
    assertEquals(400, host.call("POST", "/v1/plan?blobStores=missing").statusCode());
  }

  @Test
  void executeRunsTheExecutionTaskOnTheChosenPlans() throws Exception {
    // Executing by id runs only that plan, so the undefined plan stays PLANNED.
    assertEquals(204, host.call("PUT", "/v1/plan/" + r1Plan).statusCode());
    host.awaitIdle();
    assertEquals("EXECUTED", plans(host).get("r1"));
    assertEquals("PLANNED", plans(host).get("undefined"));

    assertEquals(204, host.call("PUT", "/v1/plan").statusCode());
    host.awaitIdle();
    assertEquals("EXECUTED", plans(host).get("undefined"));
    // Once every plan is executed there is nothing left to run, and both forms of PUT give 404.
    assertEquals(404, host.call("PUT", "/v1/plan/" + r1Plan).statusCode());
    assertEquals(404, host.call("PUT", "/v1/plan").statusCode());
  }

  @Test
  void deleteRemovesOnlyPlansNotExecuted() throws Exception {
    // A PLANNED plan can be deleted, and after that it reads as 404.
    assertEquals(204, host.call("DELETE", "/v1/plan/" + r1Plan).statusCode());
    assertEquals(404, host.call("GET", "/v1/plan/" + r1Plan).statusCode());

    host.call("PUT", "/v1/plan/" + undefinedPlan);
    host.awaitIdle();
    // An executed plan cannot be deleted, and the call gives 400.
    assertEquals(400, host.call("DELETE", "/v1/plan/" + undefinedPlan).statusCode());

    host.runTask(PLAN_TASK, "dryRun", "true");
    // The bulk delete removes the plans made by the new dry run but keeps the executed one, so
    // exactly that plan is left.
    assertEquals(204, host.call("DELETE", "/v1/plan").statusCode());
    assertEquals(1, host.get("/v1/plan").get("items").size());
    assertEquals(undefinedPlan, host.get("/v1/plan").get("items").get(0).get("id").asInt());
  }
}
