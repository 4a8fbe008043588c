/*
 * Classifies a soft-deleted blob by whether the database still holds its asset blob record and
 * whether the SHA-1 hashes agree. check reads the record through the repository's content facet,
 * then notifies when no record exists, asks for a restore when the record's SHA-1 equals the
 * blob's metric hash, notifies with an invalid-state type otherwise, and takes no action for blobs
 * that are not soft deleted.
 */
package com.telralix.nexus.reconcile.strategy;

import com.telralix.nexus.reconcile.Action;
import com.telralix.nexus.reconcile.BlobIntegrityCheckStrategy;
import com.telralix.nexus.reconcile.Type;
import com.telralix.nexus.reconcile.task.TaskContext;

import java.util.Optional;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobMetrics;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.AssetBlob;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.facet.ContentFacetSupport;

/**
 * Checks if the blob is in soft deleted state and calls RESTORE_SOFT_DELETE.
 */
@Named
@Singleton
public class BlobDeletedCheckStrategy
    extends ComponentSupport
    implements BlobIntegrityCheckStrategy
{
  @Override
  public StrategyResult check(final TaskContext taskContext) {
    final BlobId blobId = taskContext.getBlobId();
    // The record lookup runs for every blob, soft deleted or not, before any branch is chosen.
    final Optional<AssetBlob> assetBlob =
        findAssetBlob(taskContext.getBlobStore(), taskContext.getRepository(), blobId);
    // Missing attributes count as not soft deleted, so such blobs fall through to no action.
    final boolean softDeleted = taskContext.getBlobAttributes() != null && taskContext.getBlobAttributes().isDeleted();

    if (softDeleted && !assetBlob.isPresent()) {
      log.debug("The blob with id: {} is soft deleted in repository: {}", blobId, taskContext.getRepositoryName());
      return new StrategyResult(Type.BLOB_SOFT_DELETED, Action.NOTIFY);
    }

    // Restore only when the blob's SHA-1 matches the asset blob's SHA-1 checksum; no asset blob
    // means no match, and a blob that is not soft deleted is not matched at all.
    final boolean assetMatched = softDeleted && assetBlob.map(a -> assetMatches(a, taskContext)).orElse(false);
    if (softDeleted && assetMatched) {
      return new StrategyResult(Type.BLOB_SOFT_DELETED, Action.RESTORE_SOFT_DELETE);
    } else if (softDeleted) {
      // Soft deleted with a record whose hash differs or cannot be read: blob and record disagree,
      // so only a notification is raised.
      return new StrategyResult(Type.INVALID_STATE_SOFT_DELETED, Action.NOTIFY);
    }
    return StrategyResult.noAction();
  }

  /**
   * Compares the blob's SHA-1 metric with the record's SHA1 checksum entry, giving false when
   * metrics, hash or entry are missing. The attributes are non-null here because this is reached
   * only when softDeleted is true.
   */
  private boolean assetMatches(final AssetBlob assetBlob, final TaskContext taskContext) {
    return Optional
        .ofNullable(taskContext.getBlobAttributes().getMetrics())
        .map(BlobMetrics::getSha1Hash)
        .map(value -> value.equals(assetBlob.checksums().get(HashAlgorithm.SHA1.name())))
        .orElse(false);
  }

  private Optional<AssetBlob> findAssetBlob(
      final BlobStore blobStore,
      final Repository repository,
      final BlobId blobId)
  {
    // Builds the reference from the facet's node name, the blob store name and the blob id's
    // unique string and created ref, then reads the record; the cast requires the facet to be a
    // ContentFacetSupport.
    final ContentFacetSupport contentFacetSupport = (ContentFacetSupport) repository.facet(ContentFacet.class);
    final String blobStoreName = blobStore.getBlobStoreConfiguration().getName();
    final BlobRef blobRef =
        new BlobRef(contentFacetSupport.nodeName(), blobStoreName, blobId.asUniqueString(), blobId.getBlobCreatedRef());
    return contentFacetSupport.stores().assetBlobStore.readAssetBlob(blobRef);
  }
}
