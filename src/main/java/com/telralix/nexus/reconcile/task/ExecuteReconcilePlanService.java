/*
 * Runs reconcile plans one after another until none are left or cancellation is requested. execute
 * turns the "planIds" string into a set, resets those plans to the planned state when the set is
 * not empty, then repeatedly asks PlanManager for the next plan. A plan is marked completed
 * without any work when its repository is the placeholder name or when asset blob refs for its
 * format count as not migrated. Otherwise a batch of its details is fetched and each detail's
 * action is applied: it logs an issue, rewrites blob properties, restores database records,
 * deletes asset records or undeletes a soft-deleted blob. setTaskConfiguration must be called
 * before call(), and the counters and timestamps are shared across all plans in one run.
 */
package com.telralix.nexus.reconcile.task;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.reconcile.Action;
import com.telralix.nexus.reconcile.PlanManager;
import com.telralix.nexus.reconcile.datastore.ReconcilePlanData;
import com.telralix.nexus.reconcile.datastore.ReconcilePlanDetailsData;

import jakarta.inject.Inject;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobAttributes;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobMetrics;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreException;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.blobstore.api.softdeleted.SoftDeletedBlobsStore;
import org.sonatype.nexus.blobstore.restore.RestoreBlobStrategy;
import org.sonatype.nexus.blobstore.restore.datastore.AssetBlobRefFormatCheck;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.AssetBlob;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.facet.ContentFacetSupport;
import org.sonatype.nexus.repository.content.maintenance.MaintenanceService;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.common.QualifierUtil.buildQualifierBeanMap;
import static org.sonatype.nexus.common.text.Strings2.notBlank;
import static org.sonatype.nexus.logging.task.TaskLoggingMarkers.TASK_LOG_ONLY;

/**
 * A service that fetches one plan, executes its operations, marks it as completed, and repeats
 * this process until there are no more plans to be executed.
 */
@ConditionalOnEdition(pro = true, community = true)
@Component
@Scope("prototype")
public class ExecuteReconcilePlanService
    extends ComponentSupport
    implements Callable<Boolean>
{
  private final Map<String, RestoreBlobStrategy> restoreBlobStrategies;

  private final BlobStoreManager blobStoreManager;

  private final PlanManager planManager;

  private final CancellationToken cancellationToken;

  private final SoftDeletedBlobsStore softDeletedBlobsStore;

  private final RepositoryManager repositoryManager;

  private final MaintenanceService maintenanceService;

  private final AssetBlobRefFormatCheck assetBlobRefFormatCheck;

  /**
   * Caches the migration check per format value, so each format is checked once per instance. If
   * the check throws, computeIfAbsent stores nothing, so the next plan of that format tries the
   * check again.
   */
  private final Map<String, Boolean> formatAssetBlobRefMigrated = new ConcurrentHashMap<>();

  /**
   * Read by execute for "planIds". If it is still null when call() runs, execute throws a
   * NullPointerException.
   */
  private TaskConfiguration taskConfiguration;

  /**
   * Counts details that were attempted, both succeeded and failed, across every plan in the run.
   * Progress logs and the final log report this count.
   */
  private long processed = 0;
  private long startTime = System.currentTimeMillis();

  /**
   * Together with LOG_INTERVAL this limits progress logging to at most one line per 60000 ms,
   * however many details are processed.
   */
  private long lastLogTime = System.currentTimeMillis();
  private static final long LOG_INTERVAL = 60000;

  @Inject
  public ExecuteReconcilePlanService(final AssetBlobRefFormatCheck assetBlobRefFormatCheck,
                                     final List<RestoreBlobStrategy> restoreBlobStrategies,
                                     final BlobStoreManager blobStoreManager,
                                     final PlanManager planManager,
                                     final RepositoryManager repositoryManager,
                                     final CancellationToken cancellationToken,
                                     final SoftDeletedBlobsStore softDeletedBlobsStore,
                                     final MaintenanceService maintenanceService)
  {
    this.repositoryManager = checkNotNull(repositoryManager);
    this.assetBlobRefFormatCheck = checkNotNull(assetBlobRefFormatCheck);
    // Strategies are keyed by qualifier. createDbRecords looks one up by the repository's format
    // value and skips the restore when none matches.
    this.restoreBlobStrategies = buildQualifierBeanMap(checkNotNull(restoreBlobStrategies));
    this.blobStoreManager = checkNotNull(blobStoreManager);
    this.planManager = checkNotNull(planManager);
    this.cancellationToken = checkNotNull(cancellationToken);
    this.softDeletedBlobsStore = softDeletedBlobsStore;
    this.maintenanceService = checkNotNull(maintenanceService);
  }

  protected boolean execute() {
    startTime = System.currentTimeMillis();
    log.info("Starting process of reconcile plans");
    String planIdsString = taskConfiguration.getString("planIds", "");
    // For example "3,,7" gives {3, 7}, and the default "" splits to [""] and is filtered down to
    // an empty set. A token that is not a number throws NumberFormatException before any plan
    // runs.
    Set<Integer> planIds = Arrays.stream(planIdsString.split(","))
        .filter(it -> !it.isEmpty())
        .map(Integer::valueOf)
        .collect(Collectors.toSet());
    if (!planIds.isEmpty()) {
      planManager.resetReconcilePlansWithDetailsToPlannedState(planIds);
    }
    var plan = planManager.getPlanForExecution(planIds);
    // Cancellation is checked between plans here and between details inside executePlan, so a
    // running detail always finishes first.
    while (plan != null && !isCancelled()) {
      executePlan(plan);
      plan = planManager.getPlanForExecution(planIds);
    }
    log.info("Finished process of reconcile plans. Processed {} in {}", processed, getElapsedTime());
    return true;
  }

  public void setTaskConfiguration(TaskConfiguration taskConfiguration) {
    this.taskConfiguration = taskConfiguration;
  }

  private void executePlan(ReconcilePlanData plan) {
    var repositoryName = plan.getRepository();

    // Plans that carry the placeholder repository name have nothing to apply, so they are closed
    // out right away.
    if (repositoryName.equals(ReconcileTaskSupport.NULL_REPOSITORY_NAME_PLACEHOLDER)) {
      markAsCompleted(plan.id());
      return;
    }

    Repository repository = repositoryManager.get(repositoryName);
    // If the repository does not exist, the format lookup inside throws, the exception is caught
    // and true is returned, so that plan is also completed without work.
    if (isAssetBlobRefNotMigrated(repository)) {
      markAsCompleted(plan.id());
      return;
    }

    // Only up to BATCH_SIZE details are fetched and applied in this call.
    List<ReconcilePlanDetailsData> planDetails = planManager.getPlanDetailsForExecution(plan.id(),
        ReconcileTaskSupport.BATCH_SIZE);
    log.info("Starting execute of plan {}, going to process {} items", plan.id(), planDetails.size());
    var blobStorageName = plan.getBlobStore();
    for (var planDetail : planDetails) {
      if (isCancelled()) {
        break;
      }
      // Each detail is handled on its own: any exception is logged, the detail is marked failed
      // and the loop goes on. A detail that returns normally is marked completed, even when the
      // handler only logged a problem.
      try {
        planManager.markPlanStarted(plan.id());
        executePlanDetails(planDetail, blobStorageName, repositoryName);
        planManager.planDetailsCompleted(planDetail);
      }
      catch (Exception e) {
        log.error(TASK_LOG_ONLY, "Error restoring blob {}", planDetail.getBlobId(), e);
        planManager.planDetailsFailed(planDetail);
      }
      processed++;
      if (System.currentTimeMillis() - lastLogTime >= LOG_INTERVAL) {
        log.info(TASK_LOG_ONLY, "Elapsed time: {}, processed blobs: {}", getElapsedTime(), processed);
        lastLogTime = System.currentTimeMillis();
      }
    }
    // Reached after the batch and also after a cancellation break, so a plan stopped part-way is
    // still marked executed.
    planManager.markPlanExecuted(plan.id());
  }

  /**
   * Closes out a skipped plan with the same final markPlanExecuted step that a normal run ends
   * with.
   */
  private void markAsCompleted(Integer planId) {
    planManager.markAllPlansAsCompleted(planId);
    planManager.markPlanExecuted(planId);
  }

  private String getElapsedTime() {
    long elapsedTimeMillis = System.currentTimeMillis() - startTime;
    // Hours are dropped by the modulo: 3,725,000 ms gives 62 minutes, so 2, and 3,725 seconds, so
    // 5, which reads "2 minute(s) 5 second(s)".
    long elapsedMinutes = (elapsedTimeMillis / (60 * 1000)) % 60;
    long elapsedSeconds = (elapsedTimeMillis / 1000) % 60;
    return elapsedMinutes + " minute(s) " + elapsedSeconds + " second(s)";
  }

  private void executePlanDetails(
      ReconcilePlanDetailsData planDetail,
      String blobStorageName,
      String repositoryName) {
    Action action = planDetail.getAction();
    BlobId blobId = new BlobId(planDetail.getBlobId(), planDetail.getDatePathRef());
    BlobStore blobStore = blobStoreManager.get(blobStorageName);
    // A missing blob store throws, and executePlan records the detail as failed. A missing
    // repository below only logs and returns, so that detail is recorded as completed.
    if (blobStore == null) {
      throw new BlobStoreException("Blob store not found", blobId);
    }
    var repository = repositoryManager.get(repositoryName);
    if (repository == null) {
      log.error("Repository {} not found", repositoryName);
      return;
    }

    switch (action) {
      // NOTIFY only logs the detail's issue message and changes nothing.
      case NOTIFY:
        log.warn(
            TASK_LOG_ONLY,
            "Found issue for the blob {} for repository {}. {}",
            planDetail.getBlobId(),
            blobStorageName,
            planDetail.getType().getMessage());
        break;
      case RECREATE_BLOB_PROPERTIES:
        createProperties(planDetail, repositoryName, blobStore, repository, blobId);
        break;
      case RECREATE_RECORDS:
        createDbRecords(blobStore, blobId, repository, planDetail.getProperties());
        break;
      case DELETE_RECORDS:
        deleteDbRecords(planDetail, blobId, repository);
        break;
      case RESTORE_SOFT_DELETE:
        // Attributes are rebuilt from the stored properties and written before the undelete. The
        // soft-deleted record is removed only after undelete returns, so if undelete throws, the
        // record remains and the detail is marked failed.
        var blobAttributes = getBlobAttributes(blobStore, blobId, planDetail.getProperties());
        //noinspection unchecked
        blobStore.undelete((bS, bID, blobName) -> true, blobId, blobAttributes, false);
        softDeletedBlobsStore.deleteRecord(blobStorageName, blobId);
        break;
      default:
        break;
    }
  }

  private BlobAttributes getBlobAttributes(BlobStore blobStore, BlobId blobId, Map<String, String> properties) {
    // Keys with an "@" prefix become headers with the first character removed, so "@foo" becomes
    // "foo". Removing the same prefix cannot make two keys equal.
    Map<String, String> headers = properties.entrySet().stream()
        .filter(entry -> entry.getKey().startsWith("@"))
        .collect(Collectors.toMap(k -> k.getKey().substring(1), Map.Entry::getValue));
    DateTime creationTime = parseDateTime(properties.get("creationTime"));
    String sha1 = properties.get("sha1");
    // "size" must be present and numeric. Long.parseLong throws on null or bad text, and the
    // detail then fails.
    long size = Long.parseLong(properties.get("size"));
    boolean deleted = Boolean.parseBoolean(properties.get("deleted"));
    String deletedReason = properties.get("deletedReason");
    DateTime deletedDateTime = parseDateTime(properties.get("deletedDateTime"));
    var blobMetrics = new BlobMetrics(creationTime, sha1, size);
    var attribute = blobStore.createBlobAttributesInstance(blobId, headers, blobMetrics);
    attribute.setDeleted(deleted);
    attribute.setDeletedReason(deletedReason);
    attribute.setDeletedDateTime(deletedDateTime);
    var originalLocation = properties.get("originalLocation");
    if (originalLocation != null) {
      attribute.setOriginalLocation(originalLocation);
    }
    var softDeletedLocation = properties.get("softDeletedLocation");
    if (softDeletedLocation != null) {
      attribute.setSoftDeletedLocation(softDeletedLocation);
    }
    // Properties are written before returning, so both callers persist them. In createDbRecords
    // this happens even when no restore strategy matches.
    attribute.writeProperties();
    return attribute;
  }

  /**
   * Expects epoch milliseconds as text. Null or blank gives null, and text that is not a number
   * throws NumberFormatException. The value is turned into a local time in the system zone and
   * back to epoch milliseconds.
   */
  private static DateTime parseDateTime(@Nullable String date) {
    if (notBlank(date)) {
      LocalDateTime localDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(date)), ZoneId.systemDefault());
      return new DateTime(localDateTime
          .atZone(ZoneId.systemDefault())
          .toInstant()
          .toEpochMilli());
    }
    return null;
  }

  /**
   * Rebuilds blob properties from the AssetBlob database row, not from the blob. If no row
   * matches, it logs and returns, and the caller counts the detail as completed.
   */
  private void createProperties(ReconcilePlanDetailsData planDetail, String repositoryName, BlobStore blobStore, Repository repository, BlobId blobId) {
    String path = planDetail.getPath();
    ContentFacetSupport facet = (ContentFacetSupport) repository.facet(ContentFacet.class);
    var assetBlobOpt = getAssetBlob(blobStore, facet, blobId);
    if (assetBlobOpt.isEmpty()) {
      log.error("AssetBlob not found for blob {}. Can't re-create properties", blobId);
      return;
    }
    Optional<Asset> asset = facet.stores().assetStore.readPath(facet.contentRepositoryId(), path);
    var assetBlob = assetBlobOpt.get();
    try {
      Map<String, String> headers = new HashMap<>();
      headers.put(BlobStore.REPO_NAME_HEADER, repositoryName);
      headers.put(BlobStore.BLOB_NAME_HEADER, path);
      headers.put(BlobStore.CREATED_BY_HEADER, assetBlob.createdBy().orElse(""));
      headers.put(BlobStore.CREATED_BY_IP_HEADER, assetBlob.createdByIp().orElse(""));
      headers.put(BlobStore.CONTENT_TYPE_HEADER, assetBlob.contentType());

      Map<String, String> checksums = assetBlob.checksums();
      String sha1 = "";
      // With no checksums, sha1 stays "". With checksums that lack SHA1, get returns null.
      if (!checksums.isEmpty()) {
        sha1 = checksums.get(HashAlgorithm.SHA1.name());
      }
      var creationTime = new DateTime(assetBlob.blobCreated().toInstant().toEpochMilli());
      var blobMetrics = new BlobMetrics(creationTime, sha1, assetBlob.blobSize());
      // lastDownloaded is copied only when an asset exists at the detail's path.
      asset.ifPresent(existingAsset -> blobMetrics.setLastDownloaded(existingAsset.lastDownloaded().orElse(null)));
      blobStore.createBlobAttributes(blobId, headers, blobMetrics);
    }
    catch (BlobStoreException e) {
      log.error("Error creating properties file for blob {}", blobId, e);
    }
  }

  /**
   * Removes the asset found at the detail's path through MaintenanceService. If no asset is there,
   * it only logs and the detail still counts as completed.
   */
  private void deleteDbRecords(ReconcilePlanDetailsData planDetailsData, BlobId blobId, Repository repository) {
    ContentFacetSupport facet = (ContentFacetSupport) repository.facet(ContentFacet.class);
    Optional<Asset> asset = facet.stores().assetStore.readPath(facet.contentRepositoryId(), planDetailsData.getPath());
    if (asset.isPresent()) {
      maintenanceService.deleteAsset(repository, asset.get());
      log.debug("Deleted asset {}", asset.get());
    }
    else {
      log.error("Can't delete Asset record for blob {}. Can't delete properties", blobId);
    }
  }

  private void createDbRecords(BlobStore blobStore, BlobId blobId, Repository repository, Map<String, String> properties) {
    // The blob is fetched with the flag set to true, and the properties are rebuilt from the plan
    // detail before the format's strategy restores the records.
    Blob blob = blobStore.get(blobId, true);
    BlobAttributes blobAttributes = getBlobAttributes(blobStore, blobId, properties);
    RestoreBlobStrategy restoreBlobStrategy = restoreBlobStrategies.get(repository.getFormat().getValue());
    if (restoreBlobStrategy != null) {
      restoreBlobStrategy.restore(blobAttributes.getProperties(), blob, blobStore, false);
      restoreBlobStrategy.after(true, repository);
    }
  }

  private Optional<AssetBlob> getAssetBlob(BlobStore blobStore, ContentFacetSupport facet, BlobId blobId) {
    String blobStoreName = blobStore.getBlobStoreConfiguration().getName();
    // Builds the reference from the facet's node name, the blob store name, the blob's unique
    // string and its created ref, so that the asset blob row can be read.
    BlobRef blobRef = new BlobRef(facet.nodeName(), blobStoreName, blobId.asUniqueString(), blobId.getBlobCreatedRef());
    return facet.stores().assetBlobStore.readAssetBlob(blobRef);
  }

  private boolean isAssetBlobRefNotMigrated(Repository repository) {
    try {
      // Returns the cached result for the format. On any failure it returns true, which makes
      // executePlan skip the plan as completed.
      return formatAssetBlobRefMigrated.computeIfAbsent(repository.getFormat().getValue(),
          val -> assetBlobRefFormatCheck.isAssetBlobRefNotMigrated(repository));
    } catch (Exception e) {
      log.error("Error occurred determining asset blob ref migration status. Will assume asset blob refs" +
          " are not migrated.", e);
      return true;
    }
  }

  protected boolean isCancelled() {
    // Reads the token twice, so it logs on every call made while a cancel is requested.
    if (cancellationToken.isCancelRequested()) {
      log.info(TASK_LOG_ONLY, "Execute reconcile task was canceled");
    }
    return cancellationToken.isCancelRequested();
  }

  @Override
  public Boolean call() {
    return execute();
  }

}
