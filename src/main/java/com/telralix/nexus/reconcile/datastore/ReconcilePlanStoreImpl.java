/*
 * Stores and queries reconcile plans through the ReconcilePlanDAO that ConfigStoreSupport exposes
 * via dao(), with each overridden method running as a transaction through @Transactional. Most
 * methods delegate directly to the DAO, converting PlanState values to their enum names and
 * TaskConfiguration to a map. getHighestPriorityPlan both reads and writes, so choosing a plan and
 * marking it EXECUTING share one transaction.
 */
package com.telralix.nexus.reconcile.datastore;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.reconcile.PlanState;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.datastore.ConfigStoreSupport;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.transaction.Transactional;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@ConditionalOnEdition(pro = true, community = true)
@Singleton
@Component
@Qualifier("mybatis")
public class ReconcilePlanStoreImpl
    extends ConfigStoreSupport<ReconcilePlanDAO>
    implements ReconcilePlanStore
{
  @Inject
  public ReconcilePlanStoreImpl(final DataSessionSupplier sessionSupplier) {
    // The session supplier goes to ConfigStoreSupport, which backs the dao() calls used by every
    // method below.
    super(sessionSupplier);
  }

  @Override
  @Transactional
  public int create(
      final String repositoryName,
      final String blobStorageName,
      final TaskConfiguration configuration,
      final PlanState state,
      final OffsetDateTime created)
  {
    // No id is set here; the value returned below is read from the object after dao().create has
    // run.
    ReconcilePlanData reconcilePlanData = new ReconcilePlanData();
    reconcilePlanData.setState(state);
    reconcilePlanData.setRepository(repositoryName);
    reconcilePlanData.setBlobStore(blobStorageName);
    // configuration must be non-null, since asMap is called on it directly.
    reconcilePlanData.setConfiguration(configuration.asMap());
    reconcilePlanData.setCreated(created);
    dao().create(reconcilePlanData);
    return reconcilePlanData.id();
  }

  @Override
  @Transactional
  public Continuation<ReconcilePlanData> browse(final int limit, @Nullable final String continuationToken) {
    return dao().browse(limit, continuationToken);
  }

  @Override
  @Transactional
  public boolean removePlan(final Integer id) {
    return dao().delete(id);
  }

  @Override
  @Transactional
  public ReconcilePlanData getHighestPriorityPlan(final Set<Integer> planIds) {
    // mark the selected plan as executing unless it already is
    ReconcilePlanData plan = dao().getHighestPriorityPlan(planIds);
    // A null result means no plan matched and is returned unchanged; the returned object keeps its
    // previous state because only the stored row is updated.
    if (plan != null && plan.getState() != PlanState.EXECUTING) {
      dao().updateState(plan.id(), PlanState.EXECUTING.name());
    }
    return plan;
  }

  @Override
  @Transactional
  public void updateState(final int id, final PlanState newState) {
    // States are stored by enum name, so renaming a PlanState constant would leave existing rows
    // with names that no longer match.
    dao().updateState(id, newState.name());
  }

  @Override
  @Transactional
  public void resetReconcilePlansWithDetailsToPlannedState(final Set<Integer> planIds) {
    dao().resetReconcilePlansWithDetailsToPlannedState(planIds);
  }

  @Override
  @Transactional
  public void updateByState(final PlanState fromState, final PlanState toState) {
    // The DAO takes the filter state first and the new state second, the same order as this
    // method's parameters.
    dao().updateByState(fromState.name(), toState.name());
  }

  @Override
  @Transactional
  public void deleteAllNotExecuted() {
    dao().deleteAllNotExecuted();
  }

  @Override
  @Transactional
  public void createPlans(final List<ReconcilePlanData> plans) {
    // The whole list goes to the DAO in one call, inside this method's single transaction.
    dao().createPlans(plans);
  }

  @Override
  @Transactional
  public void markPlanExecuted(final int planId) {
    // Executed maps to the DAO's completed operation.
    dao().markPlanCompleted(planId);
  }

  @Override
  @Transactional
  public void markPlanStarted(final int planId) {
    dao().markPlanStarted(planId);
  }

  @Override
  @Transactional
  public void cleanUpOlderThan(final Integer daysAgo) {
    dao().cleanUpOlderThan(daysAgo);
  }

  @Override
  @Transactional
  public boolean hasReconcilePlansCreatedWithin(final Duration period) {
    // The period is sent as whole seconds narrowed to int, so Duration.ofHours(2) becomes 7200 and
    // any fraction of a second is dropped.
    return dao().hasReconcilePlansCreatedWithinSecondsAgo((int) period.toSeconds());
  }

  @Override
  @Transactional
  public Optional<ReconcilePlanData> read(final Integer id) {
    return dao().read(id);
  }

  @Override
  @Transactional
  public List<ReconcilePlanData> getPlansToExecute() {
    return dao().getPlansToExecute();
  }
}
