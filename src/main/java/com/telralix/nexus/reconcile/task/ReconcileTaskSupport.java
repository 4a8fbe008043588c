/*
 * Provides the shared base for reconciliation tasks: it turns the task configuration into a time
 * window, a set of blob stores and a set of priority repositories. It also builds a TaskContext
 * for each blob it handles. The window is measured against one timestamp taken when the task
 * object is built, so getFrom and getTo agree. A context is built from the blob's own attributes
 * first. If those attributes are missing, it is built from asset data that the caller looks up
 * from the database, keyed by blob id.
 */
package com.telralix.nexus.reconcile.task;

import com.google.common.base.Preconditions;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.sonatype.nexus.blobstore.api.BlobAttributes;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.common.QualifierUtil;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.common.property.SystemPropertiesHelper;
import org.sonatype.nexus.common.time.UTC;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.AssetReconcileData;
import org.sonatype.nexus.repository.content.store.AssetBlobDAO;
import org.sonatype.nexus.repository.content.store.AssetBlobStore;
import org.sonatype.nexus.repository.content.store.FormatStoreManager;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.scheduling.TaskSupport;

/**
 * Support for reconciliation tasks, providing access to the node, repositories and blob stores.
 */
public abstract class ReconcileTaskSupport
    extends TaskSupport
{
  /**
   * Read once when the class loads; defaults to 100 when the system property is not set.
   */
  public static final int BATCH_SIZE = SystemPropertiesHelper.getInteger("nexus.reconcile.plan.batchSize", 100);

  public static final String SINCE_DAYS = "sinceDays";

  public static final String SINCE_HOURS = "sinceHours";

  public static final String SINCE_MINUTES = "sinceMinutes";

  public static final String START_DATE = "reconcileStartDate";

  public static final String END_DATE = "reconcileEndDate";

  public static final String TASK_SCOPE = "taskScope";

  public static final String NULL_REPOSITORY_NAME_PLACEHOLDER = "undefined";

  protected final NodeAccess nodeAccess;

  protected final Map<String, FormatStoreManager> formatStoreManagers;

  public static final int DEFAULT_DURATION_IN_MINUTES_VALUE = 30;

  protected final RepositoryManager repositoryManager;

  protected BlobStoreManager blobStoreManager;

  /**
   * Taken once in the constructor and used as the end of a duration window and as its starting
   * point.
   */
  private final OffsetDateTime currentDate;


  protected ReconcileTaskSupport(
      final NodeAccess nodeAccess,
      final RepositoryManager repositoryManager,
      final List<FormatStoreManager> formatStoreManagersList,
      final BlobStoreManager blobStoreManager)
  {
    this.nodeAccess = Preconditions.checkNotNull(nodeAccess);
    this.repositoryManager = Preconditions.checkNotNull(repositoryManager);
    // Keys the format store managers by their qualifier so getAssetBlobStore can find one by
    // format name.
    this.formatStoreManagers = QualifierUtil.buildQualifierBeanMap(Preconditions.checkNotNull(formatStoreManagersList));
    this.blobStoreManager = Preconditions.checkNotNull(blobStoreManager);
    this.currentDate = UTC.now();
  }

  @Override
  public String getMessage() {
    return "Uses blobs in a blobstore to restore assets to a repository";
  }

  /**
   * Checks the task scope.
   *
   * @return the start date if scope is "dates", otherwise the current date minus the configured duration
   */
  protected OffsetDateTime getFrom() {
    // With the "dates" scope the window starts at midnight UTC on the configured start date;
    // otherwise it reaches back from currentDate.
    if (isScopeDates()) {
      return parseDate(START_DATE);
    }
    else {
      int days = getDurationValue(SINCE_DAYS, 0);
      int hours = getDurationValue(SINCE_HOURS, 0);
      int minutes = getDurationValue(SINCE_MINUTES, 0);
      // If no duration part is positive, the window falls back to 30 minutes. This matches the
      // value completeConfiguration writes.
      if (minutes <= 0 && hours <= 0 && days <= 0) {
        minutes = DEFAULT_DURATION_IN_MINUTES_VALUE;
      }
      // For example, days 1, hours 2 and minutes 0 give a 26 hour window ending at currentDate.
      Duration duration = Duration.ofDays(days).plusHours(hours).plusMinutes(minutes);
      return currentDate.minus(duration);
    }
  }

  /**
   * Gets the end date if the task scope is "dates".
   *
   * @return the end date if scope is "dates", otherwise the current date
   */
  protected OffsetDateTime getTo() {
    // In duration scope the window always ends at the construction time, not at the time this
    // method is called.
    return isScopeDates() ? parseDate(END_DATE) : currentDate;
  }

  /**
   * Returns the repository names configured to be processed with high priority.
   */
  protected Set<String> highPriorityRepositories()
  {
    String repositoryName = getConfiguration().getString("repositoryName");
    if (repositoryName == null || repositoryName.isEmpty()) {
      return Collections.emptySet();
    }
    // Splits the comma-joined picker value and trims each entry, so "repoA, repoB" gives {repoA,
    // repoB}; duplicates collapse into the set.
    return Arrays.stream(repositoryName.split(","))
        .map(String::trim)
        .collect(Collectors.toSet());
  }

  protected AssetBlobStore<AssetBlobDAO> getAssetBlobStore(final String format) {
    return formatStoreManagers.get(format).assetBlobStore("nexus");
  }

  protected Set<String> getBlobStoresFromConfiguration() {
    String blobStoreName = getConfiguration().getString("blobstoreName");
    if (blobStoreName == null || blobStoreName.isEmpty()) {
      return Collections.emptySet();
    }
    return Arrays.stream(blobStoreName.split(","))
        .map(String::trim)
        .collect(Collectors.toSet());
  }

  /**
   * Blob store attributes take precedence; the database map is consulted only when they yield no
   * context.
   */
  protected TaskContext buildContext(final BlobStore blobStore,
                                     final BlobId blobId,
                                     final Map<String, AssetReconcileData> assetReconcileDataMap)
  {
    TaskContext taskContext = buildContextFromBlobStore(blobStore, blobId);

    // A null result here means getBlobAttributes returned null for this blob.
    if (taskContext == null) {
      return buildContextFromDb(blobStore, blobId, assetReconcileDataMap);
    }

    return taskContext;
  }

  protected TaskContext buildContextFromBlobStore(final BlobStore blobStore, final BlobId blobId) {
    BlobAttributes attributes = blobStore.getBlobAttributes(blobId);
    String blobStoreName = blobStore.getBlobStoreConfiguration().getName();
    // Fetch the original blob ID from attributes
    BlobId originalBlobId = getOriginalBlobId(attributes, blobId);
    // The flag is true when the resolved id equals the one passed in, as it does when no original
    // location is stored.
    TaskContext context = new TaskContext(blobStore, originalBlobId, blobId.equals(originalBlobId));
    context.withBlob(blobStore.get(originalBlobId, true));
    TaskContext contextWithAttributes = context.withBlobAttributes(attributes);
    // withBlobAttributes returns null for null attributes, which sends buildContext to the
    // database fallback.
    if (contextWithAttributes == null) {
      return null;
    }
    contextWithAttributes.withProperties(contextWithAttributes.getBlobAttributes().getProperties());
    // The owning repository comes from the blob's "@Bucket.repo-name" property; if that property
    // is absent, the repository stays unset.
    String repoName = contextWithAttributes.getProperties().getProperty("@Bucket.repo-name");
    if (repoName != null) {
      contextWithAttributes.withRepository(repositoryManager.get(repoName));
    }
    // With a blob store path the result is the store name plus that path, for example "default"
    // and "a/b" give "default/a/b". Without one, the "BlobStore.blob-name" header is used.
    String path = blobId.getBlobstorePath() == null
        ? contextWithAttributes.getBlobAttributes().getHeaders().get("BlobStore.blob-name")
        : blobStoreName + "/" + blobId.getBlobstorePath();
    contextWithAttributes.withPath(path);
    return contextWithAttributes;
  }

  /**
   * Resolves the original blob ID from the original location stored in the blob attributes.
   *
   * @param attributes The blob attributes containing the original location
   * @param blobId     The current blob ID, used as a fallback if the original location is not present
   * @return A {@link BlobId} representing the original blob ID extracted from attributes
   */
  private static BlobId getOriginalBlobId(final BlobAttributes attributes, final BlobId blobId) {
    // Missing attributes are treated the same as attributes without an original location.
    Optional<String> originalLocation = Optional.ofNullable(attributes)
        .flatMap(BlobAttributes::getOriginalLocation);

    // Return the blobId if the original location is not present
    if (originalLocation.isEmpty()) {
      return blobId;
    }

    String location = originalLocation.get();
    // A non-blank location is parsed with BlobRef's date-time format and read as UTC to give a
    // dated id.
    if (!location.isBlank()) {
      // If location is not blank, parse and create the BlobId directly
      LocalDateTime localDateTime = LocalDateTime.parse(location, BlobRef.DATE_TIME_FORMATTER);
      return new BlobId(blobId.asUniqueString(), localDateTime.atOffset(ZoneOffset.UTC));
    }

    // Return a default BlobId if location is blank
    return new BlobId(blobId.asUniqueString());
  }


  protected TaskContext buildContextFromDb(final BlobStore blobStore,
                                           final BlobId blobId,
                                           final Map<String, AssetReconcileData> assetReconcileDataMap)
  {
    TaskContext context = new TaskContext(blobStore, blobId);
    // The map is keyed by the blob's unique id string; with no entry, the repository stays null.
    Repository repository = Optional.ofNullable(assetReconcileDataMap.get(blobId.asUniqueString()))
        .map(data -> repositoryManager.get(data.getRepository()))
        .orElse(null);

    // Unlike buildContextFromBlobStore, a blob store path is used here as it is, without the store
    // name in front.
    String path = blobId.getBlobstorePath() != null
        ? blobId.getBlobstorePath()
        : Optional.ofNullable(assetReconcileDataMap.get(blobId.asUniqueString()))
        .map(AssetReconcileData::getPath)
        .orElse(null);
    // withRepository and withPath leave a field unset when given null; their return values are not
    // used here.
    context.withRepository(repository);
    context.withPath(path);
    context.withOnlyNotify(isOnlyNotify());
    return context;
  }

  private boolean isScopeDates() {
    // A missing scope counts as "duration", so only the exact value "dates" selects the date
    // range.
    String taskScope = getConfiguration().getString(TASK_SCOPE, "duration");
    return taskScope.equals("dates");
  }

  private OffsetDateTime parseDate(final String key) {
    String date = getConfiguration().getString(key, null);
    // Dates are expected in the MM/dd/yyyy form that the form's date fields store.
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM/dd/yyyy");
    LocalDate localDate = LocalDate.parse(date, formatter);
    // The start date maps to the first instant of its day in UTC and the end date to the last,
    // 23:59:59.999999999, so both whole days fall inside the window.
    if (key.equals(START_DATE)) {
      return localDate.atTime(LocalTime.MIN).atOffset(ZoneOffset.UTC);
    }
    return localDate.atTime(LocalTime.MAX).atOffset(ZoneOffset.UTC);
  }

  protected boolean isOnlyNotify() {
    return getConfiguration().getBoolean(PlanReconciliationTaskDescriptor.ONLY_NOTIFY, false);
  }

  protected int getDurationValue(final String key, final int defaultValue) {
    try {
      // Attempt to get the integer value, and return it if present
      return getConfiguration().getInteger(key, defaultValue);
    }
    catch (NumberFormatException e) {
      // Return the default value if the stored value is not a valid number
      return defaultValue;
    }
  }
}
