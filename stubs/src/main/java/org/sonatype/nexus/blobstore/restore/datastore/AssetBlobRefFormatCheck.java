// Stand-in for the host's AssetBlobRefFormatCheck.
package org.sonatype.nexus.blobstore.restore.datastore;

import org.sonatype.nexus.repository.Repository;

public interface AssetBlobRefFormatCheck
{
  boolean isAssetBlobRefNotMigrated(Repository repository);
}
