/*
 * Store operations on reconcile plan detail rows, mirroring the detail mapper. PlanManager inserts
 * batches, pulls execution batches and sets states as PlanState names. browse and getPlanDetails
 * page through rows using continuation tokens.
 */
package com.telralix.nexus.reconcile.datastore;

import java.util.List;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.entity.Continuation;

public interface ReconcilePlanDetailsStore
{
  void insertPlanDetails(List<ReconcilePlanDetailsData> planDetails);

  Continuation<ReconcilePlanDetailsData> browse(final int limit, @Nullable final String continuationToken);

  boolean removePlan(final Integer planId);

  Continuation<ReconcilePlanDetailsData> getPlanDetails(
      @Nullable final Integer planId,
      @Nullable final String state,
      @Nullable final String repository,
      int batchSize,
      @Nullable final String continuationToken);

  void updateState(List<ReconcilePlanDetailsData> planDetails, String state);

  void updateAllWithState(Integer planId, String state);

  List<ReconcilePlanDetailsData> getPlanDetailsForExecution(Integer planId, int batchSize);
}
