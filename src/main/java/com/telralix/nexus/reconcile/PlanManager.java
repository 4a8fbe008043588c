package com.telralix.nexus.reconcile;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.reconcile.datastore.ReconcilePlanData;
import com.telralix.nexus.reconcile.datastore.ReconcilePlanDetailsData;
import com.telralix.nexus.reconcile.datastore.ReconcilePlanDetailsStore;
import com.telralix.nexus.reconcile.datastore.ReconcilePlanStore;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.springframework.stereotype.Component;

/**
 * Thin wrapper over the plan and plan-details stores. The synchronized methods share this
 * instance's lock, so detail inserts, batch fetches, cleanup and the started/executed marks never
 * overlap each other. The unsynchronized state updates are not serialised with them.
 */
@Singleton
@Component
@ConditionalOnEdition(pro = true, community = true)
public class PlanManager
    implements EventAware
{

  private final ReconcilePlanStore planStore;

  private final ReconcilePlanDetailsStore planDetailsStore;

  @Inject
  public PlanManager(
      final ReconcilePlanStore planStore,
      final ReconcilePlanDetailsStore planDetailsStore)
  {
    this.planStore = planStore;
    this.planDetailsStore = planDetailsStore;
  }

  /**
   * Adds a forecast plan to a datastore
   */
  public int addPlan(
      final String repositoryName,
      final String blobStorageName,
      final TaskConfiguration configuration,
      final PlanState planState,
      final OffsetDateTime created)
  {
    return planStore.create(repositoryName, blobStorageName, configuration, planState, created);
  }

  /**
   * Adds forecast plan details to a datastore
   */
  public synchronized void addPlanDetails(final List<ReconcilePlanDetailsData> planDetails) {
    planDetailsStore.insertPlanDetails(planDetails);
  }

  /**
   * Return the highest priority forecast plan among the given plan ids
   *
   * @return plan for execution
   */
  public ReconcilePlanData getPlanForExecution(final Set<Integer> planIds) {
    return planStore.getHighestPriorityPlan(planIds);
  }

  public void resetReconcilePlansWithDetailsToPlannedState(final Set<Integer> planIds) {
    planStore.resetReconcilePlansWithDetailsToPlannedState(planIds);
  }

  /**
   * update a forecast plan to PLANNED state
   */
  public void buildPlanCompleted(final int planId) {
    planStore.updateState(planId, PlanState.PLANNED);
  }

  /**
   * update a forecast plan to EXECUTED state
   */
  public void executePlanCompleted(final int planId) {
    planStore.updateState(planId, PlanState.EXECUTED);
  }

  /**
   * update a forecast plan to CANCELED state
   */
  public void planCancelled(final int planId) {
    planStore.updateState(planId, PlanState.CANCELLED);
  }

  /**
   * Argument order matters. In the DAO the first state is the filter and the second is the new
   * state, and this call passes EXECUTING then CANCELLED.
   */
  public void allPlansCancelled() {
    planStore.updateByState(PlanState.EXECUTING, PlanState.CANCELLED);
  }

  /**
   * update a forecast plan to FAILED state
   */
  public void planFailed(final int planId) {
    planStore.updateState(planId, PlanState.FAILED);
  }

  /**
   * delete all forecast plans with status !=EXECUTED
   */
  public synchronized void cleanAllNotExecuted() {
    planStore.deleteAllNotExecuted();
  }

  /**
   * Add a single plan to the data store
   *
   * @return the added plan
   */
  public ReconcilePlanData addPlan(final ReconcilePlanData plan) {
    // The returned object is the same instance that was passed in, not a copy read back from the
    // store.
    List<ReconcilePlanData> plans = Collections.singletonList(plan);
    planStore.createPlans(plans);

    return plans.get(0);
  }

  /**
   * Return a batch of plan details for execution
   *
   * @return plan details for execution
   */
  public synchronized List<ReconcilePlanDetailsData> getPlanDetailsForExecution(
      final Integer planId,
      final int batchSize)
  {
    return planDetailsStore.getPlanDetailsForExecution(planId, batchSize);
  }

  /**
   * Mark plan_details to status EXECUTED
   */
  public void planDetailsCompleted(final ReconcilePlanDetailsData planDetails) {
    // Detail states are passed as PlanState names, so the stored text follows the enum constant
    // names.
    planDetailsStore.updateState(Collections.singletonList(planDetails), PlanState.EXECUTED.name());
  }

  /**
   * mark all the result details for a plan as having been executed.
   *
   * @param planId plan_id this reconcile is associated with.
   */
  public void markAllPlansAsCompleted(final int planId) {
    // This applies to every detail row of the plan, unlike planDetailsCompleted, which updates a
    // single detail.
    planDetailsStore.updateAllWithState(planId, PlanState.EXECUTED.name());
  }

  /**
   * Mark plan_details to status FAILED
   */
  public void planDetailsFailed(final ReconcilePlanDetailsData planDetails) {
    planDetailsStore.updateState(Collections.singletonList(planDetails), PlanState.FAILED.name());
  }

  /**
   * Marks this plan as executed.
   */
  public synchronized void markPlanExecuted(final int planId) {
    planStore.markPlanExecuted(planId);
  }

  /**
   * Marks the current time when this plan started executing
   */
  public synchronized void markPlanStarted(final int planId) {
    planStore.markPlanStarted(planId);
  }
}
