/*
 * Checks the plan and plan-detail stores against a real database through the host's beans. Each
 * test runs on H2 and, when TEST_POSTGRES_URL is set, a second time on PostgreSQL. The tests cover
 * plan choice by state, handing out details one caller at a time, resets and cancels, batched
 * removal, token paging, cleanup by age, and single-row DAO updates. Helpers create plans for r1
 * on "default" and insert given numbers of details.
 */
package com.telralix.nexus.reconcile.datastore;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import com.telralix.nexus.reconcile.Action;
import com.telralix.nexus.reconcile.PlanManager;
import com.telralix.nexus.reconcile.PlanState;
import com.telralix.nexus.reconcile.TestHost;
import com.telralix.nexus.reconcile.Type;

import host.datastore.MyBatisDataStore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.datastore.api.DataSession;
import org.sonatype.nexus.scheduling.TaskConfiguration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules of the plan stores, on H2 and, when TEST_POSTGRES_URL is set, on PostgreSQL.
 */
class ReconcilePlanStoresTest
{
  @TempDir
  Path data;

  TestHost host;

  ReconcilePlanStore plans;

  ReconcilePlanDetailsStore details;

  static Stream<String> databases() {
    String postgres = System.getenv("TEST_POSTGRES_URL");
    // An empty url makes an H2-only run. A non-empty environment value adds a PostgreSQL run as
    // well.
    return postgres == null || postgres.isEmpty() ? Stream.of("") : Stream.of("", postgres);
  }

  void start(final String url) throws Exception {
    // The shared PostgreSQL database keeps tables between runs, so they are dropped first to start
    // each run empty. The H2 run skips this step.
    if (!url.isEmpty()) {
      try (Connection connection = DriverManager.getConnection(url); Statement statement = connection.createStatement()) {
        statement.execute("DROP TABLE IF EXISTS reconcile_plan_details, reconcile_plan");
      }
    }
    host = new TestHost(data, "host.db.url", url).start();
    plans = host.bean(ReconcilePlanStore.class);
    details = host.bean(ReconcilePlanDetailsStore.class);
  }

  @AfterEach
  void stop() {
    host.close();
  }

  int plan(final PlanState state, final OffsetDateTime created) {
    return plans.create("r1", "default", new TaskConfiguration(), state, created);
  }

  int plan(final PlanState state) {
    return plan(state, OffsetDateTime.now());
  }

  /**
   * Inserts count details in one call, with blob ids b0 to b(count-1), each BLOB_MISSED with
   * NOTIFY. For example, count 3 gives b0, b1 and b2.
   */
  void addDetails(final int planId, final PlanState state, final int count) {
    List<ReconcilePlanDetailsData> rows = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      ReconcilePlanDetailsData row = new ReconcilePlanDetailsData();
      row.setPlanId(planId);
      row.setBlobId("b" + i);
      row.setState(state);
      row.setType(Type.BLOB_MISSED);
      row.setAction(Action.NOTIFY);
      rows.add(row);
    }
    details.insertPlanDetails(rows);
  }

  PlanState state(final int planId) {
    return plans.read(planId).orElseThrow().getState();
  }

  @ParameterizedTest
  @MethodSource("databases")
  void picksExecutePlansFirstAmongThoseWithPlannedDetails(final String url) throws Exception {
    start(url);
    int planned = plan(PlanState.PLANNED);
    int execute = plan(PlanState.EXECUTE);
    int done = plan(PlanState.EXECUTE);
    addDetails(planned, PlanState.PLANNED, 1);
    addDetails(execute, PlanState.PLANNED, 1);
    addDetails(done, PlanState.EXECUTED, 1);

    // A plan in EXECUTE wins over one in PLANNED. done is never picked because none of its details
    // are PLANNED. Picking a plan moves it to EXECUTING.
    assertEquals(execute, plans.getHighestPriorityPlan(Set.of()).id());
    assertEquals(PlanState.EXECUTING, state(execute));
    // The test expects a non-empty id set to limit the choice to those ids, and an id set whose
    // plans have no planned details to give null.
    assertEquals(planned, plans.getHighestPriorityPlan(Set.of(planned, done)).id());
    assertNull(plans.getHighestPriorityPlan(Set.of(done)));
  }

  @ParameterizedTest
  @MethodSource("databases")
  void handsEachPlannedDetailToOneCallerAndCompletesThePlanAfterTheLastBatch(final String url) throws Exception {
    start(url);
    PlanManager manager = host.bean(PlanManager.class);
    int planId = plan(PlanState.PLANNED);
    addDetails(planId, PlanState.PLANNED, 10);

    List<CompletableFuture<List<ReconcilePlanDetailsData>>> callers = new ArrayList<>();
    for (int i = 0; i < 4; i++) {
      // Four callers asking for 2 details each at once must receive 8 distinct details, and the
      // set add fails if any detail is handed out twice.
      callers.add(CompletableFuture.supplyAsync(() -> manager.getPlanDetailsForExecution(planId, 2)));
    }
    Set<Integer> handed = new HashSet<>();
    for (CompletableFuture<List<ReconcilePlanDetailsData>> caller : callers) {
      caller.get().forEach(detail -> assertTrue(handed.add(detail.getId())));
    }
    assertEquals(8, handed.size());
    manager.markPlanExecuted(planId);
    // Two of the ten details were not handed out yet, so marking the plan executed leaves it
    // PLANNED.
    assertEquals(PlanState.PLANNED, state(planId));

    // Asking for 5 returns only the 2 left. After that, marking the plan executed does move it to
    // EXECUTED.
    assertEquals(2, manager.getPlanDetailsForExecution(planId, 5).size());
    manager.markPlanExecuted(planId);
    assertEquals(PlanState.EXECUTED, state(planId));
    // All ten details are still EXECUTING: handing a detail out moves it to EXECUTING, and marking
    // the plan changes no detail.
    assertEquals(10, details.getPlanDetails(planId, PlanState.EXECUTING.name(), null, 20, null).size());
  }

  @ParameterizedTest
  @MethodSource("databases")
  void resetsChosenPlansAndCancelsExecutingOnes(final String url) throws Exception {
    start(url);
    int failed = plan(PlanState.FAILED);
    int executed = plan(PlanState.EXECUTED);
    addDetails(failed, PlanState.FAILED, 1);
    addDetails(executed, PlanState.FAILED, 1);

    // The reset moves the FAILED plan and its details back to PLANNED and leaves the EXECUTED plan
    // and its FAILED detail as they were.
    plans.resetReconcilePlansWithDetailsToPlannedState(Set.of(failed, executed));

    assertEquals(PlanState.PLANNED, state(failed));
    assertEquals(1, details.getPlanDetails(failed, PlanState.PLANNED.name(), null, 10, null).size());
    assertEquals(PlanState.EXECUTED, state(executed));
    assertEquals(1, details.getPlanDetails(executed, PlanState.FAILED.name(), null, 10, null).size());

    int executing = plan(PlanState.EXECUTING);
    int cancelled = plan(PlanState.CANCELLED);
    // The cancel moves the executing plan to CANCELLED, leaves the cancelled plan CANCELLED and
    // leaves the PLANNED plan untouched.
    host.bean(PlanManager.class).allPlansCancelled();
    assertEquals(PlanState.CANCELLED, state(executing));
    assertEquals(PlanState.CANCELLED, state(cancelled));
    assertEquals(PlanState.PLANNED, state(failed));
  }

  @ParameterizedTest
  @MethodSource("databases")
  void removesDetailsInBatches(final String url) throws Exception {
    start(url);
    int planId = plan(PlanState.PLANNED);
    // 1001 details are one more than a round thousand.
    addDetails(planId, PlanState.PLANNED, 1001);

    assertTrue(details.removePlan(planId));
    assertEquals(0, details.getPlanDetails(planId, null, null, 10, null).size());
    // A second removal finds nothing and returns false.
    assertFalse(details.removePlan(planId));
  }

  @ParameterizedTest
  @MethodSource("databases")
  void pagesByTokenAndCleansUpByAge(final String url) throws Exception {
    start(url);
    int old = plan(PlanState.EXECUTED, OffsetDateTime.now().minusDays(3));
    int recent = plan(PlanState.PLANNED);
    addDetails(recent, PlanState.PLANNED, 3);

    // Plans are browsed in id order, so the plan created first comes first even though its
    // creation date is the older one.
    Continuation<ReconcilePlanData> first = plans.browse(1, null);
    assertEquals(old, first.iterator().next().id());
    assertEquals(recent, plans.browse(1, first.nextContinuationToken()).iterator().next().id());
    Continuation<ReconcilePlanDetailsData> page = details.browse(2, null);
    assertEquals(2, page.size());
    // The token of the two-detail page leads to the third detail. The repository filter matches
    // r1, which is the plan's repository.
    assertEquals(1, details.getPlanDetails(recent, null, "r1", 2, page.nextContinuationToken()).size());
    assertEquals(0, details.getPlanDetails(recent, null, "r2", 2, null).size());

    assertTrue(plans.hasReconcilePlansCreatedWithin(Duration.ofHours(1)));
    // With a limit of 2 days, the plan created 3 days ago is removed and the new one is kept.
    plans.cleanUpOlderThan(2);
    assertFalse(plans.read(old).isPresent());
    assertTrue(plans.read(recent).isPresent());
  }

  @ParameterizedTest
  @MethodSource("databases")
  void daoReadsAndUpdatesSingleRows(final String url) throws Exception {
    start(url);
    int planId = plan(PlanState.PLANNED);
    addDetails(planId, PlanState.PLANNED, 1);
    // The DAO updates run inside an explicit session, and nothing takes effect until commit is
    // called.
    try (DataSession session = host.bean(MyBatisDataStore.class).openSession()) {
      ReconcilePlanDetailsDAO dao = session.access(ReconcilePlanDetailsDAO.class);
      ReconcilePlanDetailsData row = dao.getByPlanId(planId).get(0);
      row.setState(PlanState.FAILED);
      assertTrue(dao.update(row));
      assertEquals(PlanState.FAILED, dao.read(row.getId()).orElseThrow().getState());
      OffsetDateTime started = OffsetDateTime.parse("2026-01-02T03:04:05Z");
      session.access(ReconcilePlanDAO.class).setStartedTime(started, planId);
      session.getTransaction().commit();
    }
    // The times are compared as instants, so the offset the database hands back does not affect
    // the check.
    assertEquals(OffsetDateTime.parse("2026-01-02T03:04:05Z").toInstant(), plans.read(planId).orElseThrow().getStarted().toInstant());
  }
}
