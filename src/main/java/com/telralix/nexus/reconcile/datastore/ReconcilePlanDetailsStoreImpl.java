/*
 * Stores and queries reconcile plan detail rows through the DAO supplied by the config store base
 * class, and each public method runs in a transaction. Listing methods return pages driven by a
 * limit and a continuation token. Removal deletes in batches and commits between them, so a long
 * delete does not build up as one transaction. Claiming details for execution depends on the SQL
 * dialect: on H2 it reads PLANNED rows and marks them EXECUTING itself, and otherwise it delegates
 * to a dedicated DAO query.
 */
package com.telralix.nexus.reconcile.datastore;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.reconcile.PlanState;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.ws.rs.core.Response;

import org.apache.commons.collections4.CollectionUtils;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.common.property.SystemPropertiesHelper;
import org.sonatype.nexus.datastore.ConfigStoreSupport;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.rest.WebApplicationMessageException;
import org.sonatype.nexus.scheduling.CancelableHelper;
import org.sonatype.nexus.transaction.Transaction;
import org.sonatype.nexus.transaction.Transactional;
import org.sonatype.nexus.transaction.UnitOfWork;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Singleton
@ConditionalOnEdition(pro=true, community=true)
@Component
@Qualifier("mybatis")
public class ReconcilePlanDetailsStoreImpl
    extends ConfigStoreSupport<ReconcilePlanDetailsDAO> implements ReconcilePlanDetailsStore
{
  /**
   * Batch size comes from the nexus.content.deleteBatchSize system property and falls back to 1000
   * when that property is unset.
   */
  private static final int DELETE_BATCH_SIZE_DEFAULT =
      SystemPropertiesHelper.getInteger("nexus.content.deleteBatchSize", 1000);

  @Inject
  public ReconcilePlanDetailsStoreImpl(final DataSessionSupplier sessionSupplier) {
    super(sessionSupplier);
  }

  @Override
  @Transactional
  public void insertPlanDetails(final List<ReconcilePlanDetailsData> planDetails) {
    dao().insertPlanDetails(planDetails);
  }

  @Override
  @Transactional
  public Continuation<ReconcilePlanDetailsData> browse(final int limit, @Nullable final String continuationToken) {
    return dao().browse(limit, continuationToken);
  }

  @Override
  @Transactional
  public boolean removePlan(final Integer id) {
    // deletes in batches, committing after each one
    boolean changed = false;
    // The delete call serves as both the first test and each later step, so the loop runs for as
    // long as a batch reports deleted data. The method returns true only if at least one batch
    // did.
    for (
        boolean hasMoreData = dao().delete(id, DELETE_BATCH_SIZE_DEFAULT);
        hasMoreData;
        hasMoreData = dao().delete(id, DELETE_BATCH_SIZE_DEFAULT)
    ) {
      commitChangesSoFar();
      changed = true;
    }
    return changed;
  }

  @Override
  @Transactional
  public Continuation<ReconcilePlanDetailsData> getPlanDetails(
      final Integer planId,
      final String state,
      final String repository,
      final int limit,
      @Nullable final String continuationToken
  ) {
    // A null planId skips the existence check and goes straight to the query. An unknown id
    // produces a 404 instead of an empty page.
    if (Objects.nonNull(planId) && !dao().isReconcilePlanExists(planId)) {
      throw new WebApplicationMessageException(
          Response.Status.NOT_FOUND,
          String.format("No reconcile plan found with id '%s'", planId),
          "application/json");
    }
    return dao().getPlanDetails(planId, state, repository, limit, continuationToken);
  }

  @Override
  @Transactional
  public void updateState(final List<ReconcilePlanDetailsData> planDetails, final String newState) {
    dao().updateState(planDetails, newState);
  }

  @Override
  @Transactional
  public void updateAllWithState(final Integer planId, final String newState) {
    dao().updateAllWithState(planId, newState);
  }

  @Override
  @Transactional
  public List<ReconcilePlanDetailsData> getPlanDetailsForExecution(final Integer planId, final int batchSize) {
    List<ReconcilePlanDetailsData> details;
    if ("H2".equals(thisSession().sqlDialect())) {
      // Passes no repository filter and no token, so this takes the first page of at most
      // batchSize PLANNED rows.
      details = new ArrayList<>(dao().getPlanDetails(planId, PlanState.PLANNED.name(), null, batchSize, null));
      // Skips the update when nothing is planned.
      if (CollectionUtils.isNotEmpty(details)) {
        dao().updateState(details, PlanState.EXECUTING.name());
      }
    }
    else {
      details = dao().getPlanDetailsForExecution(planId, batchSize);
    }
    return details;
  }

  /**
   * Commits the batches so far and begins a new transaction so the enclosing transactional method
   * can continue. Cancellation is checked only after the commit, so finished batches stay deleted.
   */
  private void commitChangesSoFar() {
    final Transaction tx = UnitOfWork.currentTx();
    tx.commit();
    tx.begin();
    CancelableHelper.checkCancellation();
  }
}
