/*
 * Declares the persistence operations for reconcile plans: creating plans singly or in a batch,
 * paging through them with a continuation token, reading one plan or picking one from a set of
 * ids, changing plan states, and removing or cleaning up plans. Callers depend only on this
 * interface, so any store implementation can sit behind it.
 */
package com.telralix.nexus.reconcile.datastore;

import com.telralix.nexus.reconcile.PlanState;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.scheduling.TaskConfiguration;

/**
 * Store for Reconcile plan
 */
public interface ReconcilePlanStore {
  int create(String repositoryName, String blobStoreName, TaskConfiguration configuration, PlanState state,
             OffsetDateTime created);

  /**
   * The token parameter is nullable, and the returned Continuation carries the plans for this
   * page.
   */
  Continuation<ReconcilePlanData> browse(int limit, @Nullable String continuationToken);

  boolean removePlan(Integer planId);

  /**
   * Receives the ids of the plans to choose from, as a set, so duplicates collapse.
   */
  ReconcilePlanData getHighestPriorityPlan(Set<Integer> planIds);

  void updateState(int planId, PlanState state);

  void resetReconcilePlansWithDetailsToPlannedState(Set<Integer> planIds);

  void updateByState(PlanState fromState, PlanState toState);

  void deleteAllNotExecuted();

  void createPlans(List<ReconcilePlanData> planData);

  void markPlanExecuted(int planId);

  void markPlanStarted(int planId);

  void cleanUpOlderThan(Integer days);

  boolean hasReconcilePlansCreatedWithin(Duration duration);

  /**
   * Gives an Optional, so callers must handle the case where no plan has the id.
   */
  Optional<ReconcilePlanData> read(Integer planId);

  List<ReconcilePlanData> getPlansToExecute();
}
