package com.telralix.nexus.reconcile.strategy;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.reconcile.Action;
import com.telralix.nexus.reconcile.Type;
import com.telralix.nexus.reconcile.task.TaskContext;

import jakarta.inject.Singleton;

import java.util.Optional;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.BlobAttributes;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobMetrics;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.AssetBlob;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.facet.ContentFacetSupport;
import org.springframework.stereotype.Component;

/**
 * Blob integrity check strategy will check the following combinations:
 * blob file exists             | properties file exists   | db record exists     | result
 * No                             No                          any                   BLOB_DATA_MISSING, delete records (or only notify)
 * No                             Yes (not soft deleted)      any                   BLOB_MISSED, notify
 * Yes                            No                          any                   "Recreate .properties file"
 * Yes                            Yes (not soft deleted)      No                    "Blob associated DB record is missing"
 * Soft deleted blobs are restored, reported as soft deleted or reported as being in an invalid state.
 */
@ConditionalOnEdition(pro = true, community = true)
@Component
@Singleton
public class BlobIntegrityCheckStrategy
    extends ComponentSupport
{
  /**
   * Checks run in a fixed order and return at the first match, so each one relies on the earlier
   * ones having failed. For example, step 3 sees missing properties only when the bytes exist,
   * because missing bytes with missing properties already returned in step 1.
   */
  public StrategyResult check(final TaskContext taskContext) {
    BlobId blobId = taskContext.getBlobId();

    // 1. blob bytes are missing
    boolean blobNotExists = !taskContext.getBlobStore().bytesExists(blobId);
    // hard deleted or missed
    // if there are no properties file, possibly this blob has been hard deleted or there is some issue
    boolean propertiesNotExist = taskContext.getBlobAttributes() == null;
    if (blobNotExists && propertiesNotExist) {
      log.warn("Blob properties file and blob bytes are missing for blob with id: {} in repository: {}",
          blobId, taskContext.getRepositoryName());
      // Same finding as below, but reported without deleting any records.
      if (taskContext.isOnlyNotify()) { // action:delete_record but no "delete" should be done
        return new StrategyResult(Type.BLOB_DATA_MISSING, Action.NOTIFY);
      }
      return new StrategyResult(Type.BLOB_DATA_MISSING, Action.DELETE_RECORDS);
    }

    // 2. bytes missed (but not marked as deleted)
    boolean softDeleted = Optional.ofNullable(taskContext.getBlobAttributes()).map(BlobAttributes::isDeleted).orElse(false);
    // Soft-deleted blobs with missing bytes are not reported here; they fall through to steps 5
    // and 6.
    if (blobNotExists && !softDeleted) {
      log.warn("Blob bytes are missing for blob with id: {} in repository: {}", blobId,
          taskContext.getRepositoryName());
      //even if we have either .properties file or db record, requires manual process to handle;
      return new StrategyResult(Type.BLOB_MISSED, Action.NOTIFY);
    }

    // 3. properties file missed
    if (propertiesNotExist) {
      log.warn("Blob properties file is missing for blob with id: {} in repository: {}", blobId,
          taskContext.getRepositoryName());
      return new StrategyResult(Type.CREATE_PROPERTIES_FILE, Action.RECREATE_BLOB_PROPERTIES);
    }

    // 4. db records missed
    boolean exists = assetRecordsExist(taskContext.getBlobStore(), taskContext);
    // Soft-deleted blobs skip this check, so missing records for them are handled by steps 5 and 6
    // instead.
    if (!softDeleted && !exists) {
      log.warn("The record in DB is missed for blob: {} in repository: {}",
          blobId, taskContext.getRepositoryName());
      return new StrategyResult(Type.BLOB_RECORD_MISSING, Action.RECREATE_RECORDS);
    }

    Optional<AssetBlob> assetBlob = findAssetBlob(taskContext);
    // 5. soft deleted and no asset blob found
    if (softDeleted && assetBlob.isEmpty()) {
      log.debug("The blob with id: {} is soft deleted in repository: {}", blobId,
          taskContext.getRepositoryName());
      return new StrategyResult(Type.BLOB_SOFT_DELETED, Action.NOTIFY);
    }

    // 6. soft deleted blob still referenced: restore it or report invalid state
    boolean sameBlobId = assetBlob
        .map(AssetBlob::blobRef)
        .map(BlobRef::getBlobId)
        .map(id -> id.equals(blobId))
        .orElse(true);
    // With no asset blob, sameBlobId defaults to true. Any soft-deleted blob that reaches here
    // already has one, so for those it is a real comparison. sameAssetSha1 is false when the asset
    // blob is absent.
    boolean sameAssetSha1 = assetBlob.map(asset -> assetMatches(asset, taskContext)).orElse(false);
    // Restore only when the referencing asset blob has this blob id and its SHA1 checksum matches
    // the blob's metrics.
    if (softDeleted && sameAssetSha1 && sameBlobId) {
        return new StrategyResult(Type.BLOB_SOFT_DELETED, Action.RESTORE_SOFT_DELETE);
    } else if (softDeleted && sameBlobId) {
        // Same blob id but a different or unknown SHA1: reported, not restored.
        return new StrategyResult(Type.INVALID_STATE_SOFT_DELETED, Action.NOTIFY);
    }

    // Reached by live blobs that have bytes, properties and records, and by soft-deleted blobs
    // whose asset blob references a different blob id.
    return StrategyResult.noAction();
  }

  private boolean assetRecordsExist(final BlobStore blobStore, final TaskContext taskContext) {
    BlobRef blobRef = createBlobRef(blobStore, taskContext.getRepository(), taskContext.getBlobId());
    // The cast is needed to reach stores(); any other facet implementation throws
    // ClassCastException.
    var contentFacetSupport = (ContentFacetSupport) taskContext.getRepository().facet(ContentFacet.class);
    return contentFacetSupport
        .stores()
        .assetStore
        .assetRecordsExist(blobRef, taskContext.getPath(), taskContext.getRepositoryName());
  }

  private boolean assetMatches(final AssetBlob asset, final TaskContext taskContext) {
    // Null attributes, null metrics or a null SHA1 all give false, so an unknown checksum never
    // counts as a match.
    if (taskContext.getBlobAttributes() == null) {
      return false;
    }

    return Optional.ofNullable(taskContext.getBlobAttributes().getMetrics())
        .map(BlobMetrics::getSha1Hash)
        .map(sha1 -> sha1.equals(asset.checksums().get(HashAlgorithm.SHA1.name())))
        .orElse(false);
  }

  private Optional<AssetBlob> findAssetBlob(final TaskContext taskContext) {
    BlobRef blobRef = createBlobRef(
        taskContext.getBlobStore(),
        taskContext.getRepository(),
        taskContext.getBlobId());

    var contentFacetSupport = (ContentFacetSupport) taskContext.getRepository().facet(ContentFacet.class);
    return contentFacetSupport
        .stores()
        .assetBlobStore
        .readAssetBlobByPathAndRepository(blobRef, taskContext.getPath(), taskContext.getRepositoryName());
  }

  private BlobRef createBlobRef(final BlobStore blobStore, final Repository repository, final BlobId blobId) {
    var contentFacetSupport = (ContentFacetSupport) repository.facet(ContentFacet.class);
    String blobStoreName = blobStore.getBlobStoreConfiguration().getName();
    // Both lookups use this reference, so it has to combine the repository's node name, the blob
    // store name and the blob's created ref the same way each time.
    return new BlobRef(contentFacetSupport.nodeName(), blobStoreName, blobId.asUniqueString(), blobId.getBlobCreatedRef());
  }
}
