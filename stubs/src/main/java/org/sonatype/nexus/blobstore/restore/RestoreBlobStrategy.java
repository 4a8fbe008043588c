// Stand-in for the host's RestoreBlobStrategy.
package org.sonatype.nexus.blobstore.restore;

import java.util.Properties;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.repository.Repository;

/**
 * Restores the records of one repository format from a blob and its properties.
 */
public interface RestoreBlobStrategy
{
  void restore(Properties properties, Blob blob, BlobStore blobStore, boolean isDryRun);

  void after(boolean updateAssets, Repository repository);
}
