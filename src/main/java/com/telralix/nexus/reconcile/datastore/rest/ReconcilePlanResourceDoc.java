/*
 * Declares the REST operations on reconcile plans. The listing methods return a Page and accept
 * the continuation token of the previous page. The delete and execute methods return a raw
 * Response, so they can carry their own status code. Plan creation takes repositories, blob
 * stores, a date range or since-amounts, and returns nothing.
 */
package com.telralix.nexus.reconcile.datastore.rest;

import java.util.List;

import javax.ws.rs.core.Response;

import org.sonatype.nexus.rest.Page;

/**
 * REST API of reconcile plans: list, create, execute and delete them.
 */
public interface ReconcilePlanResourceDoc
{
  Page<ReconcilePlanXO> getAvailablePlans(String continuationToken);

  Response deleteAllPlans();

  Response deletePlan(Integer planId);

  void createReconciliationPlans(
      List<String> repositories,
      List<String> blobStores,
      String startDate,
      String endDate,
      int sinceDays,
      int sinceHours,
      int sinceMinutes);

  Response executeReconcileTasks();

  Response executeReconcileTaskById(Integer planId);

  Page<ReconcilePlanDetailsXO> getPlanDetails(
      Integer planId,
      String state,
      String repository,
      String continuationToken);

  ReconcilePlanWithDetailsXO getSinglePlanWithDetails(
      Integer planId,
      String repository,
      String continuationToken);
}
