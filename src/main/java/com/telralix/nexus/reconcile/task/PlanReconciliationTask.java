/*
 * Reconciles blob stores against asset records in two phases and stores the differences as plans
 * and plan details through the plan manager. Phase one pages through each selected blob store by
 * date prefix, looks up asset records for each chunk of blob ids, records every blob id it sees,
 * and asks the integrity check strategy what each blob needs. Phase two browses asset blobs in the
 * same date range for each format and creates details for those whose blob id phase one never
 * recorded. Each phase runs on its own fixed thread pool, which is drained before the next step,
 * so phase two sees the full set of seen blob ids. Plans are cached per repository name and shared
 * by all worker threads; a run that creates no details stores one executed no-action plan.
 */
package com.telralix.nexus.reconcile.task;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.reconcile.Action;
import com.telralix.nexus.reconcile.DateBasedLayoutEnabledDateContributor;
import com.telralix.nexus.reconcile.PlanManager;
import com.telralix.nexus.reconcile.PlanState;
import com.telralix.nexus.reconcile.Type;
import com.telralix.nexus.reconcile.datastore.ReconcilePlanData;
import com.telralix.nexus.reconcile.datastore.ReconcilePlanDetailsData;
import com.telralix.nexus.reconcile.strategy.BlobIntegrityCheckStrategy;
import com.telralix.nexus.reconcile.strategy.StrategyResult;

import jakarta.inject.Inject;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.sonatype.nexus.blobstore.DateBasedHelper;
import org.sonatype.nexus.blobstore.DateBasedHelper.DateInterval;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.blobstore.api.PaginatedResult;
import org.sonatype.nexus.blobstore.group.BlobStoreGroup;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.common.time.UTC;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.AssetReconcileData;
import org.sonatype.nexus.repository.content.store.AssetBlobStore;
import org.sonatype.nexus.repository.content.store.FormatStoreManager;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.scheduling.Cancelable;
import org.sonatype.nexus.thread.NexusThreadFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.util.Collections.unmodifiableMap;
import static java.util.concurrent.Executors.newFixedThreadPool;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.sonatype.nexus.common.property.SystemPropertiesHelper.getInteger;
import static org.sonatype.nexus.logging.task.TaskLoggingMarkers.TASK_LOG_ONLY;

/**
 * Scheduled task that compares blob stores with asset records and creates reconciliation plans.
 */
@ConditionalOnEdition(pro = true, community = true)
@Component
@Scope("prototype")
public class PlanReconciliationTask
    extends ReconcileTaskSupport
    implements Cancelable
{
  /**
   * Stores plans and their details, and at the start of a run discards plans that were never
   * executed.
   */
  private final PlanManager planManager;

  private final BlobIntegrityCheckStrategy blobIntegrityCheckStrategy;

  /**
   * Keyed only by repository name, so each repository gets a single plan per run whichever blob
   * store or thread first needs it.
   */
  private final Map<String, Integer> repositoryToPlanId = new ConcurrentHashMap<>();

  /**
   * Written by phase-one worker threads, one entry per listed blob id, and read by phase two to
   * decide which asset blobs are missing.
   */
  private final Set<String> blobIdsInBlobStores = ConcurrentHashMap.newKeySet();

  /**
   * Taken once at construction, so every plan built in one run carries the same creation date.
   */
  private final OffsetDateTime currentDate;

  /**
   * Replaced by createExecutor at the start of each phase; the previous pool must already be shut
   * down.
   */
  private ExecutorService executor;

  /**
   * Grows by the full chunk size after each chunk, even a chunk cut short by cancellation.
   */
  private final AtomicInteger processed = new AtomicInteger(0);

  /**
   * Counts plan details, not plans, across both phases; execute uses zero to decide on the
   * no-action plan.
   */
  private final AtomicInteger plansCreated = new AtomicInteger(0);

  private final long startTime = System.currentTimeMillis();

  /**
   * Read and written only inside the synchronized logStatistics.
   */
  private long lastLogTime = System.currentTimeMillis();

  private static final long LOG_INTERVAL = 60_000L; //logs when a minute has elapsed

  /**
   * Number of plan details buffered in processBlobsChunk before they are written, 100 unless the
   * system property sets another value.
   */
  private static final int CREATE_BATCH_SIZE =
      getInteger("nexus.reconcile.plan.createBatchSize", 100);

  /**
   * Page size requested from the blob store listing; filtering in findBlobIds can shrink a page
   * below this.
   */
  private static final int BLOBSTORE_READ_PAGE_SIZE =
      getInteger("nexus.reconcile.plan.blobstore.pageSize", 100);

  private static final int MAX_THREADS = ReconcilePlanExecutor.numberOfThreads();

  /**
   * May be null, in which case getPathPrefixes uses the "vol-" prefixes.
   */
  private final OffsetDateTime dateBasedLayoutEnabledDate;

  @Inject
  public PlanReconciliationTask(
      final NodeAccess nodeAccess,
      final BlobStoreManager blobStoreManager,
      final RepositoryManager repositoryManager,
      final PlanManager planManager,
      final List<FormatStoreManager> formatStoreManagers,
      final BlobIntegrityCheckStrategy blobIntegrityCheckStrategy,
      final DateBasedLayoutEnabledDateContributor dateBasedLayoutEnabledDateContributor)
  {
    super(nodeAccess, repositoryManager, formatStoreManagers, blobStoreManager);
    this.planManager = checkNotNull(planManager);
    this.blobIntegrityCheckStrategy = checkNotNull(blobIntegrityCheckStrategy);
    this.currentDate = UTC.now();
    this.dateBasedLayoutEnabledDate = dateBasedLayoutEnabledDateContributor.getDateBasedLayoutEnabledDate();
  }

  private void createExecutor() {
    // A new pool is made per phase because shutdownExecutor leaves the old one unusable.
    executor = newFixedThreadPool(MAX_THREADS, new NexusThreadFactory("Reconciliation", "Reconciliation", 1));
  }

  @Override
  protected Void execute() throws Exception {
    // Clears plans left unexecuted by earlier runs before any new plan is added.
    cleanAllNotExecuted();
    OffsetDateTime from = getFrom();
    OffsetDateTime to = getTo();
    Set<String> highPriorityRepositories = highPriorityRepositories();
    // Phase one; shutdownExecutor waits for all queued chunk tasks, so every blob id is recorded
    // before phase two starts.
    createExecutor();
    getBlobStores().forEach(blobStore -> processBlobStore(blobStore, from, to, highPriorityRepositories));
    shutdownExecutor();
    // A run cancelled during phase one leaves blobIdsInBlobStores incomplete, so phase two is
    // skipped.
    if (isCanceled()) {
      log.info("Reconciliation task canceled");
      return null;
    }

    // Phase two runs on a fresh pool and is drained the same way, so plansCreated is final when it
    // is checked below.
    createExecutor();
    createPlansForMissingBlobs(from, to);
    shutdownExecutor();

    // Passing false forces the summary line regardless of the one-minute interval.
    logStatistics(false);

    if (plansCreated.intValue() == 0) {
      createNoActionPlan();
      log.debug(TASK_LOG_ONLY, "No-Action plan created");
    }

    return null;
  }

  private List<BlobStore> getBlobStores() {
    // With no configured stores, every non-group store is used. Otherwise groups expand to their
    // members and distinct drops repeats: config {g1, s1} with g1 holding s1 and s2 gives [s1,
    // s2].
    Set<String> blobStoreNames = getBlobStoresFromConfiguration();
    if (blobStoreNames.isEmpty()) {
      return StreamSupport.stream(blobStoreManager.browse().spliterator(), false)
          .filter(blobstore -> !(blobstore instanceof BlobStoreGroup))
          .toList();
    }

    return blobStoreNames.stream()
        .map(blobStoreManager::get)
        .filter(Objects::nonNull) // Remove nulls in case of missing BlobStore
        .flatMap(blobstore -> {
          if (blobstore instanceof BlobStoreGroup group) {
            return group.getMembers().stream();
          }

          return Stream.of(blobstore);
        })
        .distinct()
        .toList();
  }

  private void shutdownExecutor() throws InterruptedException {
    executor.shutdown();
    // Polls every 500 ms; once canceled, shutdownNow interrupts running tasks and drops queued
    // ones, and the loop still waits for the threads to end.
    while (!executor.awaitTermination(500, MILLISECONDS)) {
      if (isCanceled()) {
        executor.shutdownNow();
      }
    }
  }

  private synchronized void logStatistics(final boolean useInterval) {
    // Example: with useInterval true and 61 seconds since the last line, 61000 >= 60000 so it logs
    // and resets the timer.
    if (System.currentTimeMillis() - lastLogTime >= LOG_INTERVAL || !useInterval) {
      log.info(TASK_LOG_ONLY, "Elapsed time: {}, processed blobs: {}, created plans: {}", getElapsedTime(),
          processed.intValue(), plansCreated.intValue());
      lastLogTime = System.currentTimeMillis();
    }
  }

  private void createPlansForMissingBlobs(final OffsetDateTime from, final OffsetDateTime to) {
    //for each format query the assets and compare:
    Set<String> formats = StreamSupport.stream(repositoryManager.browse().spliterator(), false)
        .map(Repository::getFormat)
        .map(Format::getValue)
        .collect(Collectors.toSet());

    formats.forEach(format -> compareAndCreatePlans(format, from, to));
  }

  private void compareAndCreatePlans(final String format, OffsetDateTime from, OffsetDateTime to) {
    String continuationToken = null;
    AssetBlobStore<?> assetBlobStore = getAssetBlobStore(format);

    Collection<String> blobStoresInConfiguration = getBlobStoresFromConfiguration();

    // The count is only logged; the loop below ends on the continuation token, not on this number.
    int assetBlobsCount = assetBlobStore.countAssetBlobsWithinDuration(from, to);

    log.info(TASK_LOG_ONLY, "Found {} asset blobs for format {} within duration {}-{}", assetBlobsCount, format, from,
        to);

    do {
      Continuation<AssetReconcileData> assetBlobs =
          assetBlobStore.browseAssetBlobsWithinDuration(BATCH_SIZE, from, to, continuationToken);
      // Keys are unique blob id strings; when stores are configured, asset blobs in other stores
      // are dropped here.
      Map<String, AssetReconcileData> dbBlobs =
          assetBlobs.stream().filter(assetBlob -> blobStoresInConfiguration.isEmpty()
              || blobStoresInConfiguration.contains(assetBlob.getBlobRef().getStore())).collect(Collectors.toMap(
              data -> data.getBlobRef().getBlobId().asUniqueString(), data -> data));

      // The token is taken before missing blobs are split out, so a page whose blobs all exist
      // still continues browsing, as does a page left empty after blob store filtering. An empty
      // page ends the loop.
      continuationToken = getContinuationToken(dbBlobs, assetBlobs);

      //get the blobs that were found in the blob stores:
      Set<String> correctBlobs = new HashSet<>(dbBlobs.keySet());
      // Example: a page with ids {a, b, c} where phase one saw only b leaves dbBlobs as {a, c}.
      correctBlobs.retainAll(blobIdsInBlobStores);
      //keep only the blobs missing from the blob stores:
      dbBlobs.keySet().removeAll(correctBlobs);

      // Each page gets a new map and its own task, so worker threads never share a page map.
      if (!dbBlobs.isEmpty()) {
        executor.submit(() -> {
          try {
            createPlans(dbBlobs);
          }
          catch (RuntimeException e) {
            log.error(TASK_LOG_ONLY, "Error creating plans for {} asset blobs", dbBlobs.size(), e);
          }
        });
      }

      // Checked after the submit, so the page just read is still queued before the method returns.
      if (isCanceled()) {
        log.info("Reconciliation task canceled");
        return;
      }
    } while (continuationToken != null);
  }

  /**
   * Returns null for an empty page, which ends browsing, else the token for the next page.
   */
  private static String getContinuationToken(Map<String, AssetReconcileData> dbBlobs,
                                             Continuation<AssetReconcileData> assetBlobs) {
    String continuationToken;
    if (!assetBlobs.isEmpty()) {
      continuationToken = assetBlobs.nextContinuationToken();
    }
    else {
      continuationToken = null;
    }
    return continuationToken;
  }

  /**
   * Runs on a pool thread and writes the page's details in one call before adding their count.
   */
  private void createPlans(final Map<String, AssetReconcileData> blobRefs) {
    log.info(TASK_LOG_ONLY, "Start creating {} plans", blobRefs.size());
    Set<String> highPriorityRepositories = highPriorityRepositories();
    List<ReconcilePlanDetailsData> plans = blobRefs.values()
        .stream()
        .map(data -> createPlanDetails(data, highPriorityRepositories))
        .collect(Collectors.toList());
    planManager.addPlanDetails(plans);
    plansCreated.getAndAdd(plans.size());
    logStatistics(true);
    log.info(TASK_LOG_ONLY, "Finished creating {} plans", blobRefs.size());
  }

  /**
   * Chooses NOTIFY when the task only notifies and DELETE_RECORDS otherwise; the plan is found or
   * created for the asset's repository.
   */
  private ReconcilePlanDetailsData createPlanDetails(final AssetReconcileData data,
                                                     final Set<String> highPriorityRepositories)
  {
    String blobStoreName = data.getBlobRef().getStore();
    int planId = getOrInsertPlan(data.getRepository(), highPriorityRepositories, blobStoreName);
    ReconcilePlanDetailsData planDetailsData = new ReconcilePlanDetailsData();
    planDetailsData.setPlanId(planId);
    planDetailsData.setBlobId(data.getBlobRef().getBlobId().asUniqueString());
    planDetailsData.setDatePathRef(data.getBlobRef().getDateBasedRef());
    planDetailsData.setState(PlanState.PLANNED);
    planDetailsData.setType(Type.BLOB_DATA_MISSING);
    if (isOnlyNotify()) {
      planDetailsData.setAction(Action.NOTIFY);
    }
    else {
      planDetailsData.setAction(Action.DELETE_RECORDS);
    }
    planDetailsData.setPath(data.getPath());

    return planDetailsData;
  }

  private void cleanAllNotExecuted() {
    planManager.cleanAllNotExecuted();
  }

  /**
   * Build an object representing a reconciliation plan.
   *
   * @param repositoryName           name of repository where blob is located.
   * @param highPriorityRepositories all high priority repositories
   * @param blobStoreName            name of the blob store the plan belongs to
   * @return representing reconciliation plan
   */
  private ReconcilePlanData buildPlan(
      final String repositoryName,
      final Set<String> highPriorityRepositories,
      final String blobStoreName)
  {
    ReconcilePlanData planData = new ReconcilePlanData();
    planData.setRepository(repositoryName);
    planData.setConfiguration(getCompleteConfiguration());
    planData.setBlobStore(blobStoreName);

    PlanState state = PlanState.PLANNED;

    // Plans for high-priority repositories start in EXECUTE instead of PLANNED.
    if (highPriorityRepositories.contains(repositoryName)) {
      state = PlanState.EXECUTE;
    }
    planData.setState(state);
    planData.setCreated(currentDate);

    return planData;
  }

  private Map<String, String> getCompleteConfiguration() {
    Map<String, String> configuration = new HashMap<>();
    // Added first, so task configuration entries with the same keys overwrite these two.
    configuration.put("planStartDate", getFrom().toString());
    configuration.put("planEndDate", getTo().toString());

    configuration.putAll(getConfiguration().asMap());

    // Read-only view so the stored plan configuration is not changed after the plan is built.
    return unmodifiableMap(configuration);
  }

  private void processBlobStore(
      final BlobStore blobStore,
      final OffsetDateTime from,
      final OffsetDateTime to,
      final Set<String> highPriorityRepos)
  {
    // Limits asset lookups to formats of the high-priority repositories, or to all formats when
    // that set is empty or holds "*".
    Set<String> formats = getFormats(highPriorityRepos);
    // Listed once per store and removed from every date page, so these ids are never checked or
    // recorded.
    Set<BlobId> directPathIds = blobStore.getDirectPathBlobIdStream("").collect(Collectors.toSet());

    Map<String, DateInterval> pathPrefixes = getPathPrefixes(from, to);

    for (String pathPrefix : pathPrefixes.keySet()) {
      log.info(TASK_LOG_ONLY, "Processing {}", pathPrefix);
      // Each prefix has its own interval and its own continuation token, starting from null.
      DateInterval dateInterval = pathPrefixes.get(pathPrefix);
      String continuationToken = null;
      do {
        PaginatedResult<BlobId> result =
            findBlobIds(blobStore, pathPrefix, dateInterval, directPathIds, continuationToken);

        log.info(TASK_LOG_ONLY, "Received {} blobs", result.getResults().size());
        if (!result.getResults().isEmpty()) {
          processBlobStoreBatches(blobStore, highPriorityRepos, result, formats);
        }
        // A null token ends this prefix; an empty page with a token still continues.
        continuationToken = result.getNextContinuationToken();
        logStatistics(true);
      } while (continuationToken != null);
    }
  }

  private void processBlobStoreBatches(
      final BlobStore blobStore,
      final Set<String> highPriorityRepos, final PaginatedResult<BlobId> result, final Set<String> formats)
  {
    List<BlobId> results = result.getResults();
    int resultCount = results.size();
    // Example: if BATCH_SIZE were 100, a page of 250 ids gives chunks [0,100), [100,200) and
    // [200,250), each run as a separate task.
    for (int fromIndex = 0; fromIndex < resultCount; fromIndex += BATCH_SIZE) {
      int toIndex = Math.min(resultCount, fromIndex + BATCH_SIZE);
      // Chunks are views of the page list, which is not changed afterwards.
      List<BlobId> chunk = results.subList(fromIndex, toIndex);
      // Not awaited here; shutdownExecutor in execute waits for all of them.
      runAsyncWithTaskLogger(() -> processBlobsChunk(chunk, blobStore, formats, highPriorityRepos), executor)
          .whenComplete((unused, error) -> {
            if (error != null) {
              log.error(TASK_LOG_ONLY, "Error processing a chunk of %d blobs".formatted(resultCount), error);
            }
          });
    }
  }

  private Map<String, DateInterval> getPathPrefixes(final OffsetDateTime fromDateTime, final OffsetDateTime toDateTime)
  {
    // Only a layout date strictly before the start of the range selects the prefixes without
    // "vol-"; a null, equal or later date uses "vol-".
    if (dateBasedLayoutEnabledDate != null && dateBasedLayoutEnabledDate.isBefore(fromDateTime)) {
      return DateBasedHelper.generatePrefixes(fromDateTime, toDateTime);
    }
    return DateBasedHelper.generatePrefixes(fromDateTime, toDateTime, "vol-");
  }

  private void processBlobsChunk(
      final List<BlobId> blobIds,
      final BlobStore blobStore,
      final Set<String> formats,
      final Set<String> highPriorityRepos)
  {
    List<ReconcilePlanDetailsData> data = new ArrayList<>();
    String blobStoreName = blobStore.getBlobStoreConfiguration().getName();
    //resolve the parent blob store, if any, so the blob refs point at the blob store in use
    Optional<String> parentBlobStoreName = blobStoreManager.getParent(blobStoreName);
    BlobStore blobStoreInUse = blobStoreManager.get(parentBlobStoreName.orElse(blobStoreName));

    List<BlobRef> blobRefs = blobIds.stream()
        .map(blobId -> new BlobRef(nodeAccess.getId(), parentBlobStoreName.orElse(blobStoreName),
            blobId.asUniqueString(), blobId.getBlobCreatedRef()))
        .collect(Collectors.toList());

    // One lookup per format for the whole chunk, keyed by blob id string, instead of one per blob.
    Map<String, AssetReconcileData> assetReconcileDataMap = getReconcileDataMap(formats, blobRefs);

    log.info(TASK_LOG_ONLY, "Starting to process blobs chunk {}", blobIds.size());
    for (BlobId blobId : blobIds) {
      // Stops the chunk early; details already gathered are still written below.
      if (isCanceled()) {
        log.info(TASK_LOG_ONLY, "Restore metadata task was canceled");
        break;
      }

      List<ReconcilePlanDetailsData> createdPlans = processBlob(blobStoreInUse, blobId, assetReconcileDataMap,
          highPriorityRepos);

      data.addAll(createdPlans);

      // With the default of 100 and one detail per blob, 250 details are written as 100, 100, then
      // the remaining 50 after the loop.
      if (data.size() >= CREATE_BATCH_SIZE) {
        planManager.addPlanDetails(data);
        plansCreated.getAndAdd(data.size());
        data.clear();
      }
    }
    //add remaining plans:
    if (!data.isEmpty()) {
      planManager.addPlanDetails(data);
      plansCreated.getAndAdd(data.size());
    }
    processed.getAndAdd(blobIds.size());
    log.info(TASK_LOG_ONLY, "Finished processing blobs chunk {}", blobIds.size());
  }

  private Map<String, AssetReconcileData> getReconcileDataMap(
      final Set<String> formats,
      final List<BlobRef> blobRefs)
  {
    return formats.stream()
        .map(format -> {
          // Asset blobs are read from the "nexus" data store of each format's store manager.
          AssetBlobStore<?> assetBlobStore =
              formatStoreManagers.get(format).assetBlobStore("nexus");
          return assetBlobStore.browseAssetBlobsByBlobRefs(blobRefs);
        }).flatMap(Collection::stream).collect(Collectors.toMap(e -> e.getBlobRef().getBlobId().asUniqueString(),
            e -> e));
  }

  private List<ReconcilePlanDetailsData> processBlob(
      final BlobStore blobStore,
      final BlobId blobId,
      final Map<String, AssetReconcileData> assetReconcileDataMap,
      final Set<String> highPriorityRepositories)
  {
    List<ReconcilePlanDetailsData> data = new ArrayList<>();
    try {
      String blobStoreName = blobStore.getBlobStoreConfiguration().getName();
      // Recorded before any check, so a blob listed here is treated as present by phase two even
      // if checking it fails.
      blobIdsInBlobStores.add(blobId.asUniqueString());
      TaskContext context = buildContext(blobStore, blobId, assetReconcileDataMap);
      // No repository means no asset record matched; only a blob whose file exists gets a NOTIFY
      // detail, under the placeholder repository.
      if (context.getRepository() == null) {
        if (blobStoreManager.existBlobFile(blobId, blobStore)) {
          // The empty priority set means this plan always starts as PLANNED.
          int planId = getOrInsertPlan(NULL_REPOSITORY_NAME_PLACEHOLDER, Collections.emptySet(), blobStoreName);
          ReconcilePlanDetailsData planDetailsData =
              buildPlanDetails(planId, context, Action.NOTIFY, Type.BLOB_RECORD_AND_PROPERTIES_MISSING);
          data.add(planDetailsData);
        }

        return data;
      }

      StrategyResult result = blobIntegrityCheckStrategy.check(context);

      // The strategy decides type and action; a none result yields no detail for this blob.
      if (!result.isTypeNone()) {
        String repositoryName = context.getRepository().getName();
        int planId = getOrInsertPlan(repositoryName, highPriorityRepositories, blobStoreName);
        ReconcilePlanDetailsData planDetailsData =
            buildPlanDetails(planId, context, result.getAction(), result.getType());
        data.add(planDetailsData);
      }
    }
    catch (Exception e) {
      // Any failure skips only this blob; the chunk goes on with the next one.
      log.error("Error restoring blob {}", blobId, e);
    }

    return data;
  }

  private Set<String> getFormats(final Set<String> repoNames) {
    // An empty set or the "*" entry means every repository's format is used.
    if (repoNames.isEmpty() || repoNames.contains("*")) {
      return StreamSupport.stream(repositoryManager.browse().spliterator(), false)
          .map(repository -> repository.getFormat().getValue())
          .collect(Collectors.toSet());
    }
    else {
      return repoNames.stream()
          .map(repositoryManager::get)
          .filter(Objects::nonNull)
          .map(repository -> repository.getFormat().getValue())
          .collect(Collectors.toSet());
    }
  }

  private void createNoActionPlan() {
    // Stored already executed, with empty blob id and path, so the run still leaves a record when
    // nothing differed.
    int planId = planManager.addPlan(NULL_REPOSITORY_NAME_PLACEHOLDER, "", getConfiguration(), PlanState.EXECUTED, OffsetDateTime.now());
    ReconcilePlanDetailsData planDetailsData = new ReconcilePlanDetailsData();
    planDetailsData.setPlanId(planId);
    planDetailsData.setBlobId("");
    planDetailsData.setDatePathRef(OffsetDateTime.now());
    planDetailsData.setState(PlanState.EXECUTED);
    planDetailsData.setType(Type.NO_PREVIOUS_PLAN);
    planDetailsData.setAction(Action.NONE);
    planDetailsData.setPath("");
    planManager.addPlanDetails(Collections.singletonList(planDetailsData));
  }

  private ReconcilePlanDetailsData buildPlanDetails(
      final Integer planId,
      final TaskContext context,
      final Action action,
      final Type type)
  {
    ReconcilePlanDetailsData planDetailsData = new ReconcilePlanDetailsData();
    planDetailsData.setPlanId(planId);
    planDetailsData.setBlobId(context.getBlobId().asUniqueString());
    planDetailsData.setDatePathRef(context.getBlobId().getBlobCreatedRef());
    planDetailsData.setState(PlanState.PLANNED);
    planDetailsData.setType(type);
    planDetailsData.setAction(action);
    planDetailsData.setPath(context.getPath());
    planDetailsData.setAttributesFromCopiedBlob(context.isAttributesFromCopiedBlob());

    // Properties stay null when the context has no blob attributes, and become a filtered copy
    // otherwise.
    planDetailsData.setProperties(context.getBlobAttributes() != null
        ? collectAllProperties(context.getBlobAttributes().getProperties())
        : null);

    return planDetailsData;
  }

  private Map<String, String> collectAllProperties(Properties properties) {
    // Null properties give an empty map rather than null.
    if (Objects.isNull(properties)) {
      return new HashMap<>();
    }

    Map<String, String> planDetailsProperties = new HashMap<>();

    // Absent keys are skipped, so the map only holds the listed properties that are present.
    BiConsumer<String, String> putIfNonNull = (key, value) -> {
      if (value != null) {
        planDetailsProperties.put(key, value);
      }
    };

    // Directly populate the properties map using putIfNonNull
    putIfNonNull.accept("sha1", properties.getProperty("sha1"));
    putIfNonNull.accept("size", properties.getProperty("size"));
    putIfNonNull.accept("creationTime", properties.getProperty("creationTime"));
    putIfNonNull.accept("@BlobStore.blob-name", properties.getProperty("@BlobStore.blob-name"));
    putIfNonNull.accept("@Bucket.repo-name", properties.getProperty("@Bucket.repo-name"));
    putIfNonNull.accept("@BlobStore.created-by", properties.getProperty("@BlobStore.created-by"));
    putIfNonNull.accept("@BlobStore.content-type", properties.getProperty("@BlobStore.content-type"));
    putIfNonNull.accept("@BlobStore.created-by-ip", properties.getProperty("@BlobStore.created-by-ip"));
    putIfNonNull.accept("deletedReason", properties.getProperty("deletedReason"));
    putIfNonNull.accept("deleted", properties.getProperty("deleted"));
    putIfNonNull.accept("deletedDateTime", properties.getProperty("deletedDateTime"));
    putIfNonNull.accept("originalLocation", properties.getProperty("originalLocation"));
    putIfNonNull.accept("softDeletedLocation", properties.getProperty("softDeletedLocation"));

    return planDetailsProperties;
  }

  private PaginatedResult<BlobId> findBlobIds(
      final BlobStore store,
      final String prefix,
      final DateInterval dateInterval,
      final Set<BlobId> directPathIds,
      final String continuationToken)
  {
    // Returns one page of ids updated within the interval for this prefix; the token is kept from
    // the store even when filtering empties the page.
    PaginatedResult<BlobId> blobs = store.getBlobIdUpdatedSinceStream(prefix,
        dateInterval.getStart(), dateInterval.getEnd(), continuationToken, BLOBSTORE_READ_PAGE_SIZE);
    List<BlobId> blobIds = blobs.getResults()
        .stream()
        .filter(blobId -> !directPathIds.contains(blobId))
        .collect(Collectors.toList());

    return new PaginatedResult<>(blobIds, blobs.getNextContinuationToken());
  }

  private int getOrInsertPlan(
      final String repositoryName,
      final Set<String> highPriorityRepositories,
      final String blobStoreName)
  {
    // computeIfAbsent on the concurrent map runs addPlan at most once per name, so parallel chunks
    // reuse one plan id; the first caller's blob store and priority set decide the plan.
    return repositoryToPlanId.computeIfAbsent(repositoryName,
        repository -> planManager.addPlan(buildPlan(repository, highPriorityRepositories, blobStoreName)).id());
  }

  private String getElapsedTime() {
    // Example: 3,725,000 ms gives 62 % 60 = 2 minutes and 3725 % 60 = 5 seconds; whole hours are
    // not shown.
    long elapsedTimeMillis = System.currentTimeMillis() - startTime;
    long elapsedMinutes = (elapsedTimeMillis / (60 * 1000)) % 60;
    long elapsedSeconds = (elapsedTimeMillis / 1000) % 60;
    return elapsedMinutes + " minute(s) " + elapsedSeconds + " second(s)";
  }

  @Override
  public void cancel() {
    // Besides marking the task canceled, interrupts the running pool so chunk tasks stop promptly.
    super.cancel();
    // Null until execute has created the first pool.
    if (executor != null) {
      executor.shutdownNow();
    }
  }
}
