/*
 * MyBatis mapper for reconcile plan detail rows. Each @Param name binds an argument to a
 * placeholder in the mapped SQL, so renaming one needs a matching change in the statement. It
 * covers batch inserts, paged browsing and filtered queries returning a Continuation, fetching
 * execution batches for a plan, and state changes for chosen rows or for every row of a plan.
 */
package com.telralix.nexus.reconcile.datastore;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.ibatis.annotations.Param;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.datastore.api.DataAccess;

public interface ReconcilePlanDetailsDAO
    extends DataAccess
{
  Continuation<ReconcilePlanDetailsData> browse(
      @Param("limit") final int limit,
      @Param("continuationToken") @Nullable final String continuationToken);

  void insertPlanDetails(@Param("planDetails") final List<ReconcilePlanDetailsData> planDetails);

  Optional<ReconcilePlanDetailsData> read(final Integer planId);

  boolean update(final ReconcilePlanDetailsData planDetails);

  boolean delete(@Param("plan_id") final Integer planId, @Param("limit") final int limit);

  boolean isReconcilePlanExists(final @Param("plan_id") Integer planId);

  /**
   * planId, state, repository and continuationToken are nullable. batchSize sets the page size,
   * and the token resumes after the previous page.
   */
  Continuation<ReconcilePlanDetailsData> getPlanDetails(
      @Param("plan_id") @Nullable final Integer planId,
      @Param("state") @Nullable final String state,
      @Param("repository") @Nullable final String repository,
      @Param("batchSize") final int batchSize,
      @Param("continuationToken") @Nullable String continuationToken);

  List<ReconcilePlanDetailsData> getPlanDetailsForExecution(
      @Param("plan_id") @Nullable final Integer planId,
      @Param("batchSize") final int batchSize);

  List<ReconcilePlanDetailsData> getByPlanId(Integer planId);

  /**
   * newState is a state name string, as PlanManager passes PlanState names.
   */
  void updateState(
      @Param("planDetails") final List<ReconcilePlanDetailsData> planDetails,
      @Param("newState") final String newState);

  void updateAllWithState(
      @Param("planId") final Integer planId,
      @Param("newState") final String newState);
}
