/*
 * Serves the reconciliation-plan REST endpoints under /v1/plan: listing and paging plans and their
 * detail rows, deleting plans, and starting the planning and execution tasks. Reads and deletes go
 * straight to the two stores. Creating or executing plans works through the task scheduler. The
 * code first finds an existing task of the needed type, then builds a fresh configuration that
 * copies the old one and overrides the plan-specific keys. It schedules that configuration
 * manually and finally calls runNow on the TaskInfo it found. All paged endpoints share one
 * configured page size, both as the store fetch limit and to decide whether a next token is
 * returned.
 */
package com.telralix.nexus.reconcile.datastore.rest;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.reconcile.PlanState;
import com.telralix.nexus.reconcile.datastore.ReconcilePlanData;
import com.telralix.nexus.reconcile.datastore.ReconcilePlanDetailsData;
import com.telralix.nexus.reconcile.datastore.ReconcilePlanDetailsStore;
import com.telralix.nexus.reconcile.datastore.ReconcilePlanStore;
import com.telralix.nexus.reconcile.task.ExecuteReconcilePlanTaskDescriptor;
import com.telralix.nexus.reconcile.task.PlanReconciliationTaskDescriptor;
import com.telralix.nexus.reconcile.task.ReconcilePlanUtils;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.rest.Page;
import org.sonatype.nexus.rest.Resource;
import org.sonatype.nexus.rest.ValidationErrorsException;
import org.sonatype.nexus.rest.WebApplicationMessageException;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.scheduling.TaskInfo;
import org.sonatype.nexus.scheduling.TaskRemovedException;
import org.sonatype.nexus.scheduling.TaskScheduler;
import org.sonatype.nexus.scheduling.schedule.Manual;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * JSON resource held as a single instance; its state is limited to the injected stores, scheduler,
 * helper and the page size fixed at construction.
 */
@ConditionalOnEdition(pro = true, community = true)
@Consumes("application/json")
@Produces("application/json")
@Path(ReconcilePlanResource.RESOURCE_URI)
@Component
@Singleton
public class ReconcilePlanResource
    extends ComponentSupport
    implements Resource, ReconcilePlanResourceDoc
{
  /**
   * Resource URI
   */
  public static final String RESOURCE_URI = "/v1/plan";

  /**
   * Pattern used by validateDates to parse startDate and endDate: two-digit month, two-digit day,
   * four-digit year, so a single-digit month fails to parse.
   */
  public static final String DATE_FORMAT = "MM/dd/yyyy";

  private final ReconcilePlanStore planStore;

  private final ReconcilePlanDetailsStore detailsStore;

  private final TaskScheduler taskScheduler;

  private final ReconcilePlanUtils reconcilePlanUtils;

  /**
   * Serves both as the limit passed to every store query and as the threshold for returning a
   * continuation token.
   */
  private final int browsePlansPageSize;


  @Inject
  public ReconcilePlanResource(final ReconcilePlanStore planStore, final ReconcilePlanDetailsStore detailsStore,
                               @Value("${nexus.blobstore.reconcile.browsePlansPageSize:100}") final int browsePlansPageSize,
                               final TaskScheduler taskScheduler, final ReconcilePlanUtils reconcilePlanUtils) {
    this.planStore = Preconditions.checkNotNull(planStore);
    this.detailsStore = Preconditions.checkNotNull(detailsStore);
    // Fails construction with IllegalStateException when the configured property is zero or
    // negative; otherwise it defaults to 100.
    Preconditions.checkState(browsePlansPageSize > 0, "Browse plans page size should be positive");
    this.browsePlansPageSize = browsePlansPageSize;
    this.taskScheduler = Preconditions.checkNotNull(taskScheduler);
    this.reconcilePlanUtils = Preconditions.checkNotNull(reconcilePlanUtils);
  }

  @GET
  @RequiresPermissions("nexus:*")
  @Override
  public Page<ReconcilePlanXO> getAvailablePlans(@QueryParam("continuationToken") final String continuationToken) {

    Continuation<ReconcilePlanData> plansData = planStore.browse(browsePlansPageSize, continuationToken);
    List<ReconcilePlanXO> reconcilePlans = plansData.stream()
        .map(this::fromData)
        .collect(Collectors.toList());
    // The next token is null whenever this page holds fewer rows than browsePlansPageSize.
    String nextContinuationToken =  plansData.size() < browsePlansPageSize ? null : plansData.nextContinuationToken();
    // With the default size of 100, a page of 37 plans returns no token, while a page of exactly
    // 100 carries the store's token even if no further rows exist.
    return new Page<>(reconcilePlans, nextContinuationToken);
  }

  @DELETE
  @RequiresAuthentication
  @RequiresPermissions("nexus:*")
  @Override
  public Response deleteAllPlans() {
    // Always answers 204 with no body, whatever number of plans the store removed.
    planStore.deleteAllNotExecuted();
    return Response.noContent().build();
  }

  @DELETE
  @RequiresAuthentication
  @RequiresPermissions("nexus:*")
  @Path("{planId}")
  @Override
  public Response deletePlan(@PathParam("planId") final Integer planId) {
    // A missing id yields a 400 response directly rather than an exception.
    if (planId == null) {
      return Response.status(Response.Status.BAD_REQUEST).entity("`planId` is required").build();
    }

    ReconcilePlanData reconcilePlan = planStore.read(planId)
        .orElseThrow(() -> new WebApplicationMessageException(Response.Status.NOT_FOUND, "Plan with id " + planId + " not found"));

    // Only plans in PLANNED or EXECUTE state may be deleted; any other state gives 400 before the
    // store is asked to remove anything.
    if (!reconcilePlan.getState().equals(PlanState.PLANNED) &&
                !reconcilePlan.getState().equals(PlanState.EXECUTE)) {
      throw new WebApplicationMessageException(Response.Status.BAD_REQUEST, "Cannot delete plan with id " + planId + " because it has invalid state");
    }

    // If the plan was found above but removePlan reports false, the caller gets 404 instead of
    // 204.
    if (planStore.removePlan(planId)) {
      return Response.noContent().build();
    }
    return Response.status(Response.Status.NOT_FOUND).entity("`planId` not found").build();
  }

  @POST
  @RequiresAuthentication
  @RequiresPermissions("nexus:*")
  @Override
  public void createReconciliationPlans(
      @QueryParam("repositories") final List<String> repositories,
      @QueryParam("blobStores") final List<String> blobStores,
      @QueryParam("startDate") final String startDate,
      @QueryParam("endDate") final String endDate,
      @QueryParam("sinceDays") final int sinceDays,
      @QueryParam("sinceHours") final int sinceHours,
      @QueryParam("sinceMinutes") final int sinceMinutes
  ) {
    // Missing since* query parameters arrive as 0 because they are primitive ints; the method
    // returns void, so success is answered with 204.
    createReconcilePlan(repositories, blobStores, startDate, endDate, sinceDays, sinceHours, sinceMinutes);
  }

  @PUT
  @RequiresAuthentication
  @RequiresPermissions("nexus:*")
  @Override
  public Response executeReconcileTasks() {
    // The execute task must already exist in the scheduler; without it the request fails with a
    // validation error before any plan is read.
    TaskInfo taskInfo = getOptionalExecuteReconcilePlanTask()
        .orElseThrow(() -> new ValidationErrorsException("No task found for type: blobstore.executeReconciliationPlan"));

    List<ReconcilePlanData> reconcilePlans = planStore.getPlansToExecute();

    // A null or empty result from the store is treated the same way and answered with 404.
    if (reconcilePlans == null || reconcilePlans.isEmpty()) {
      throw new WebApplicationMessageException(Response.Status.NOT_FOUND, "Plans for execution not found");
    }

    List<Integer> planIds = reconcilePlans.stream().map(ReconcilePlanData::id).toList();
    // Schedules a new configuration carrying these ids before running, so the task sees the
    // current set of executable plans.
    updateExecutePlanTaskConfiguration(taskInfo.getConfiguration(), planIds);
    try {
      // runNow is invoked on the TaskInfo found at the start, not on anything returned by
      // scheduling.
      taskInfo.runNow();
    }
    catch (TaskRemovedException e) {
      // A removed task is only logged; the response below is still 204.
      log.error("Unable to run task {}", ExecuteReconcilePlanTaskDescriptor.TYPE_ID);
    }
    return Response.noContent().build();
  }

  @PUT
  @RequiresAuthentication
  @RequiresPermissions("nexus:*")
  @Path("{planId}")
  @Override
  public Response executeReconcileTaskById(@PathParam("planId") final Integer planId) {
    TaskInfo taskInfo = getOptionalExecuteReconcilePlanTask()
        .orElseThrow(() -> new ValidationErrorsException("No task found for type: blobstore.executeReconciliationPlan"));

    ReconcilePlanData plan = planStore.read(planId)
        .orElseThrow(() -> new WebApplicationMessageException(Response.Status.NOT_FOUND, "Plan with id " + planId + " not found"));

    // Only EXECUTED plans are refused here, with a 404 whose body is a JSON-quoted string; plans
    // in any other state are handed to the task.
    if (plan.getState().equals(PlanState.EXECUTED)) {
      return Response.status(Response.Status.NOT_FOUND).entity("\"Plan for execution not found\"").build();
    }
    // Wraps the single id in a list so the same configuration path as bulk execution is used.
    updateExecutePlanTaskConfiguration(taskInfo.getConfiguration(), List.of(planId));

    try {
      taskInfo.runNow();
    }
    catch (TaskRemovedException e) {
      log.error("Unable to run task {}", ExecuteReconcilePlanTaskDescriptor.TYPE_ID);
    }
    return Response.noContent().build();
  }

  @GET
  @RequiresPermissions("nexus:*")
  @Path("details")
  @Override
  public Page<ReconcilePlanDetailsXO> getPlanDetails(@QueryParam("planId") final Integer planId,
                                                     @QueryParam("state") final String state,
                                                     @QueryParam("repository") final String repository,
                                                     @QueryParam("continuationToken") final String continuationToken) {
    // Any of planId, state and repository may be null and are passed unchanged to the store as
    // filters.
    Continuation<ReconcilePlanDetailsData> planDetails =
        detailsStore.getPlanDetails(planId, state, repository, browsePlansPageSize, continuationToken);
    List<ReconcilePlanDetailsXO> planDetailsData = planDetails.stream().map(this::fromData).collect(Collectors.toList());
    // The next token is null whenever this page holds fewer rows than browsePlansPageSize.
    String nextContinuationToken =  planDetails.size() < browsePlansPageSize ? null : planDetails.nextContinuationToken();
    return new Page<>(planDetailsData, nextContinuationToken);
  }

  @GET
  @RequiresPermissions("nexus:*")
  @Path("{planId}")
  @Override
  public ReconcilePlanWithDetailsXO getSinglePlanWithDetails(@PathParam("planId") final Integer planId,
                                                             @QueryParam("repository") final String repository,
                                                             @QueryParam("continuationToken") final String continuationToken) {
    // Reading the plan first makes an unknown id fail with 404 before any detail query runs.
    ReconcilePlanData plan = planStore.read(planId)
        .orElseThrow(() -> new WebApplicationMessageException(Response.Status.NOT_FOUND, "Plan with id " + planId + " not found"));

    // Passing null for state requests detail rows of every state, filtered only by plan and
    // optional repository.
    Continuation<ReconcilePlanDetailsData> planDetails =
        detailsStore.getPlanDetails(planId, null, repository, browsePlansPageSize, continuationToken);
    List<ReconcilePlanDetailsXO> planDetailsData = planDetails.stream().map(this::fromData).collect(Collectors.toList());
    // The next token is null whenever this page holds fewer rows than browsePlansPageSize.
    String nextContinuationToken =  planDetails.size() < browsePlansPageSize ? null : planDetails.nextContinuationToken();

    // Here the next token is carried inside the combined object rather than in a Page wrapper.
    return fromPlanDetailsData(planDetailsData, plan, nextContinuationToken);
  }

  /**
   * Treats only a single blank element as no selection, which is what a parameter sent with an
   * empty value produces: a list holding one blank string becomes empty, while two blank strings
   * or a blank mixed with names are returned unchanged.
   */
  private static List<String> getIfNoEmptyOrBlank(List<String> list) {
    if (list.size() == 1 && StringUtils.isBlank(list.get(0))) {
      return Collections.emptyList();
    }
    return list;
  }

  private ReconcilePlanWithDetailsXO fromPlanDetailsData(List<ReconcilePlanDetailsXO> planDetailsData,
                                                         ReconcilePlanData plan, String nextContinuationToken) {
    // Unlike the plain plan mapping, this one copies neither blobStore nor started.
    ReconcilePlanWithDetailsXO planWithDetailsXO = new ReconcilePlanWithDetailsXO();
    planWithDetailsXO.details = planDetailsData;
    planWithDetailsXO.id = plan.id();
    planWithDetailsXO.repository = plan.getRepository();
    planWithDetailsXO.state = plan.getState().name();
    // Converts the stored creation time to a java.util.Date through its Instant.
    planWithDetailsXO.created = Date.from(plan.getCreated().toInstant());
    planWithDetailsXO.configuration = plan.getConfiguration();
    planWithDetailsXO.continuationToken = nextContinuationToken;
    return planWithDetailsXO;
  }

  private ReconcilePlanXO fromData(final ReconcilePlanData data) {
    ReconcilePlanXO xo = new ReconcilePlanXO();
    xo.id = data.id();
    xo.repository = data.getRepository();
    xo.blobStore = data.getBlobStore();
    xo.state = data.getState().name();
    xo.created = Date.from(data.getCreated().toInstant());
    // A plan that has not started keeps started unset instead of failing on the conversion.
    if (data.getStarted() != null) {
      xo.started = Date.from(data.getStarted().toInstant());
    }
    xo.configuration = data.getConfiguration();
    return xo;
  }

  private ReconcilePlanDetailsXO fromData(final ReconcilePlanDetailsData data) {
    ReconcilePlanDetailsXO xo = new ReconcilePlanDetailsXO();
    xo.id = data.getId();
    xo.planId = data.getPlanId();
    xo.blobId = data.getBlobId();
    xo.repository = data.getRepository();
    // A missing date path reference becomes an empty string rather than null.
    xo.datePathRef = data.getDatePathRef() != null ? data.getDatePathRef().toString() : "";
    xo.path = data.getPath();
    xo.action = data.getAction().getMessage();
    xo.state = data.getState().name();
    xo.reason = data.getType().getMessage();
    // When a properties map exists, the blob-name entry is used even if that key is absent, giving
    // null; the path is used only when the whole map is null.
    xo.assetName = data.getProperties() != null
            ? data.getProperties().get("@BlobStore.blob-name")
            : data.getPath();
    return xo;
  }

  private void updatePlanReconciliationTaskConfiguration(
      final TaskConfiguration oldConfiguration,
      final List<String> repositories,
      final List<String> blobStores,
      final String startDate,
      final String endDate,
      final int sinceDays,
      final int sinceHours,
      final int sinceMinutes) {
    // Builds a fresh configuration for the planning type and copies the existing task's values
    // into it, so keys not set below keep their old values.
    TaskConfiguration configuration = taskScheduler.createTaskConfigurationInstance(PlanReconciliationTaskDescriptor.TYPE_ID);
    configuration.apply(oldConfiguration);
    // An empty list clears the key with null; otherwise names are joined with commas, so a list of
    // two repositories becomes one string holding both names separated by a comma.
    configuration.setString("repositoryName",
        repositories.isEmpty() ? null : String.join(",", repositories));
    configuration.setString("blobstoreName",
        blobStores.isEmpty() ? null : String.join(",", blobStores));

    // A start date selects the date scope and clears the duration keys; validateDates has already
    // ensured that the end date is present too.
    if (startDate != null) {
      configuration.setString("reconcileStartDate", startDate);
      configuration.setString("reconcileEndDate", endDate);
      configuration.setString("sinceDays", null);
      configuration.setString("sinceHours", null);
      configuration.setString("sinceMinutes", null);
      configuration.setString("taskScope", "dates");
    }
    else {
      // Without dates the duration scope is used and the date keys are cleared; the since values
      // may all be 0 when none were sent.
      configuration.setString("reconcileStartDate", null);
      configuration.setString("reconcileEndDate", null);
      configuration.setInteger("sinceDays", sinceDays);
      configuration.setInteger("sinceHours", sinceHours);
      configuration.setInteger("sinceMinutes", sinceMinutes);
      configuration.setString("taskScope", "duration");
    }

    // A manual schedule means the task runs only when triggered, which the caller does through
    // runNow.
    Manual manual = taskScheduler.getScheduleFactory().manual();
    taskScheduler.scheduleTask(configuration, manual);
  }

  private void updateExecutePlanTaskConfiguration(final TaskConfiguration oldConfiguration, final List<Integer> planIds) {
    // Null ids are dropped and duplicates collapse in the set, so ids 3, null, 3 and 7 become the
    // two ids 3 and 7, joined in no guaranteed order.
    Set<String> planIdsStrings = planIds.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.toSet());
    TaskConfiguration configuration = taskScheduler.createTaskConfigurationInstance(ExecuteReconcilePlanTaskDescriptor.TYPE_ID);
    configuration.apply(oldConfiguration);
    configuration.setString("planIds", String.join(",", planIdsStrings));

    Manual manual = taskScheduler.getScheduleFactory().manual();
    taskScheduler.scheduleTask(configuration, manual);
  }

  /**
   * Returns the first listed task whose configured type matches; if several exist, only that first
   * one is used.
   */
  private Optional<TaskInfo> getOptionalTaskByTypeId(final String typeId) {
    return taskScheduler.listsTasks()
        .stream()
        .filter(info -> typeId.equals(info.getConfiguration().getTypeId()))
        .findFirst();
  }

  /**
   * Checks only the date-range form of the request; any exception thrown here aborts plan creation
   * before the scheduler is touched.
   */
  private void validateDates(String startDateStr, String endDateStr, int sinceDays, int sinceHours, int sinceMinutes) {
    // return early if both start and end date are null
    if (startDateStr == null && endDateStr == null) {
      // With no dates given, the since values are not checked at all, including negative ones.
      return;
    }

    // if either one of start or end date is null, throw an error
    if (startDateStr == null || endDateStr == null) {
      throw new ValidationErrorsException("Please provide both start and end dates for valid date range");
    }

    // duration fields must not be combined with a date range
    if (sinceDays > 0 || sinceHours > 0 || sinceMinutes > 0) {
      // Only positive since values count as mixing, so zeros from omitted parameters pass.
      throw new ValidationErrorsException("Use either the startDate/endDate parameters or the " +
          "sinceDays/sinceHours/sinceMinutes parameters. Mixing parameter combinations is not allowed.");
    }


    // Uses the default resolver style, so an impossible day such as the thirty-second of a month
    // fails to parse and is reported as a format error.
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DATE_FORMAT);

    try {
      // Parse the start and end dates
      LocalDate startDate = LocalDate.parse(startDateStr, formatter);
      LocalDate endDate = LocalDate.parse(endDateStr, formatter);

      // Check if the start date is in the future
      LocalDate currentDate = LocalDate.now();
      // Today is taken from the system clock in the default time zone, so a start date equal to
      // today is accepted.
      if (startDate.isAfter(currentDate)) {
        throw new ValidationErrorsException("Start date cannot be in the future.");
      }

      // Check if the end date is before the start date
      if (endDate.isBefore(startDate)) {
        // Equal start and end dates are allowed; only an end strictly before the start is refused.
        throw new ValidationErrorsException("End date cannot be before the start date.");
      }

    } catch (DateTimeParseException e) {
      // Only parse failures land here; the validation errors thrown inside the try are not of this
      // type and propagate unchanged.
      throw new ValidationErrorsException("Invalid date format. Dates should be in MM/dd/yyyy format.");
    }
  }

  private void createReconcilePlan(final List<String> repositories, final List<String> blobStores,
                                   final String startDate, final String endDate, final int sinceDays,
                                   final int sinceHours, final int sinceMinutes) {

    // Validation comes first so that invalid input never changes the stored task configuration.
    validateDates(startDate, endDate, sinceDays, sinceHours, sinceMinutes);

    List<String> cleanedRepositories = getIfNoEmptyOrBlank(repositories);
    List<String> cleanedBlobStores = getIfNoEmptyOrBlank(blobStores);

    // The helper checks run on the cleaned lists, so a lone blank entry counts as no selection for
    // them too.
    reconcilePlanUtils.validateRepoContainsBlobStore(cleanedRepositories, cleanedBlobStores);
    reconcilePlanUtils.checkBlobStoreExists(cleanedBlobStores);

    // The planning task must already exist; when it is absent, the empty branch throws a
    // validation error and nothing is scheduled.
    getOptionalTaskByTypeId(PlanReconciliationTaskDescriptor.TYPE_ID).ifPresentOrElse(task -> {
      updatePlanReconciliationTaskConfiguration(
          task.getConfiguration(),
          cleanedRepositories,
          cleanedBlobStores,
          startDate,
          endDate,
          sinceDays,
          sinceHours,
          sinceMinutes
      );
      try {
        // Runs the TaskInfo found by the lookup after its configuration has been rescheduled; a
        // removed task is only logged and the request still succeeds.
        task.runNow();
      }
      catch (TaskRemovedException e) {
        log.error("Unable to run task {}", PlanReconciliationTaskDescriptor.TYPE_ID);
      }
    }, () -> {
      throw new ValidationErrorsException("No task found for type: blobstore.planReconciliation");
    });
  }

  /**
   * Protected counterpart of getOptionalTaskByTypeId fixed to the execute type, returning the
   * first matching task from the scheduler's list.
   */
  protected Optional<TaskInfo> getOptionalExecuteReconcilePlanTask() {
    return taskScheduler.listsTasks()
        .stream()
        .filter(info -> ExecuteReconcilePlanTaskDescriptor.TYPE_ID.equals(info.getConfiguration().getTypeId()))
        .findFirst();
  }
}
