/*
 * Detects a blob that still has bytes and non-deleted attributes but no asset blob record in the
 * database, and asks for the records to be recreated. check combines these three conditions, while
 * existBlobRecord builds a blob reference from the repository's content facet and reports whether
 * the record can be read.
 */
package com.telralix.nexus.reconcile.strategy;

import com.telralix.nexus.reconcile.Action;
import com.telralix.nexus.reconcile.BlobIntegrityCheckStrategy;
import com.telralix.nexus.reconcile.Type;
import com.telralix.nexus.reconcile.task.TaskContext;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.facet.ContentFacetSupport;

/**
 * Checks if records in DB are missing and triggers their regeneration.
 */
@Named
@Singleton
public class BlobRecordCheckStrategy
    extends ComponentSupport
    implements BlobIntegrityCheckStrategy
{
  @Override
  public StrategyResult check(final TaskContext taskContext) {
    final BlobId blobId = taskContext.getBlobId();
    // Null attributes count as not live, so blobs without a properties file never trigger record
    // recreation here.
    final boolean notDeleted = taskContext.getBlobAttributes() != null && !taskContext.getBlobAttributes().isDeleted();

    // The record lookup comes before the bytes check, and && short-circuits, so the blob store is
    // queried for bytes only for live blobs that lack a record.
    if (notDeleted && !existBlobRecord(taskContext.getBlobStore(), taskContext.getRepository(), blobId) &&
        taskContext.getBlobStore().bytesExists(blobId))
    {
      log.warn("The record in DB is missed for blob: {} in repository: {}", blobId, taskContext.getRepositoryName());
      return new StrategyResult(Type.BLOB_RECORD_MISSING, Action.RECREATE_RECORDS);
    }
    else {
      return StrategyResult.noAction();
    }
  }

  private boolean existBlobRecord(
      final BlobStore blobStore,
      final Repository repository,
      final BlobId blobId)
  {
    // Same reference layout as the soft-delete check: node name, blob store name, unique id string
    // and created ref.
    final ContentFacetSupport contentFacetSupport = (ContentFacetSupport) repository.facet(ContentFacet.class);
    String blobStoreName = blobStore.getBlobStoreConfiguration().getName();
    BlobRef blobRef =
        new BlobRef(contentFacetSupport.nodeName(), blobStoreName, blobId.asUniqueString(), blobId.getBlobCreatedRef());
    return contentFacetSupport.stores().assetBlobStore.readAssetBlob(blobRef).isPresent();
  }
}
