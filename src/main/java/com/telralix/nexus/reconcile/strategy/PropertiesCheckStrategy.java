/*
 * Treats absent blob attributes as a missing properties file and requests that the properties be
 * recreated; any blob with attributes passes with no action.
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
 * Checks if properties files are missing.
 */
@Named
@Singleton
public class PropertiesCheckStrategy
    extends ComponentSupport
    implements BlobIntegrityCheckStrategy
{
  @Override
  public StrategyResult check(final TaskContext taskContext) {
    final BlobId blobId = taskContext.getBlobId();
    // Only the presence of attributes is checked; their contents, including the deleted flag, are
    // ignored here.
    if (taskContext.getBlobAttributes() == null) {
      log.warn("Blob properties file is missing for blob with id: {} in repository: {}", blobId,
          taskContext.getRepositoryName());
      // The type and action together tell the caller to rebuild the properties file for this blob
      // id.
      return new StrategyResult(Type.CREATE_PROPERTIES_FILE, Action.RECREATE_BLOB_PROPERTIES);
    }
    return StrategyResult.noAction();
  }
}
