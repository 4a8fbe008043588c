package com.telralix.nexus.reconcile.datastore;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.ibatis.annotations.Param;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.datastore.api.DataAccess;

public interface ReconcilePlanDAO
    extends DataAccess
{

  /**
   * continuationToken may be null. limit is the page size.
   */
  Continuation<ReconcilePlanData> browse(
      @Param("limit") final int limit,
      @Param("continuationToken") @Nullable final String continuationToken);

  /**
   * create a forecast plan
   *
   * @return forecast plan Id
   */
  int create(final ReconcilePlanData plan);

  /**
   * The id is bound as "value" here, unlike updateState, which binds "id".
   */
  Optional<ReconcilePlanData> read(@Param("value") final Integer id);


  boolean delete(final Integer id);

  /**
   * return the highest priority plan among the given plan ids
   */
  ReconcilePlanData getHighestPriorityPlan(@Nullable @Param("planIds") final Set<Integer> planIds);

  /**
   * update plan state to state
   */
  void updateState(@Param("id") final int id, @Param("state") final String state);

  void resetReconcilePlansWithDetailsToPlannedState(@Param("planIds") final Set<Integer> planIds);

  /**
   * filterByState comes before newState, and both are state names as strings. Callers must keep
   * this order.
   */
  void updateByState(
      @Param("filterByState") final String filterByState,
      @Param("newState") final String newState);

  /**
   * delete all forecast plans that are not executed
   */
  void deleteAllNotExecuted();

  void createPlans(@Param("plans") final List<ReconcilePlanData> plans);

  /**
   * Mark a plan as executed
   */
  void markPlanCompleted(final int planId);

  /**
   * Sets the time this plan is marked as having started executing.
   */
  void markPlanStarted(final int planId);

  /**
   * Updates the started field with the provided timestamp
   *
   * @param started the time that the plan started to execute
   * @param id      the plan we are modifying
   */
  void setStartedTime(@Param("started") final OffsetDateTime started, @Param("id") final int id);

  /**
   * delete all plans that is older than {@code daysAgo} days
   */
  void cleanUpOlderThan(@Param("daysAgo") Integer daysAgo);

  /**
   * The window is given in seconds, not in days as in cleanUpOlderThan.
   */
  boolean hasReconcilePlansCreatedWithinSecondsAgo(@Param("secondsAgo") int secondsAgo);

  List<ReconcilePlanData> getPlansToExecute();
}
