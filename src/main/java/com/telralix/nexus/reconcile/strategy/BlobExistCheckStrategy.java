/*
 * Flags a blob whose bytes are absent from its blob store by asking the store directly; when they
 * are missing it logs a warning and returns a notify result of type blob-missed, otherwise no
 * action.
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

/**
 * Verifies that blob bytes exist
 */
@Named
@Singleton
public class BlobExistCheckStrategy
    extends ComponentSupport
    implements BlobIntegrityCheckStrategy
{
  @Override
  public StrategyResult check(final TaskContext taskContext) {
    BlobId blobId = taskContext.getBlobId();
    // Only the byte content is checked; attributes and database records are not consulted here.
    if (!taskContext.getBlobStore().bytesExists(blobId)) {
      log.warn("Blob bytes is missing for blob with id: {} in repository: {}", blobId,
          taskContext.getRepositoryName());
      return new StrategyResult(Type.BLOB_MISSED, Action.NOTIFY);
    }
    else {
      return StrategyResult.noAction();
    }
  }
}
