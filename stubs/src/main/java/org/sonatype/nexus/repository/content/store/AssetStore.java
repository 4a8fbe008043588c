// Stand-in for the host's AssetStore.
package org.sonatype.nexus.repository.content.store;

import java.util.Optional;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.repository.content.Asset;

public interface AssetStore
{
  boolean assetRecordsExist(BlobRef blobRef, String path, String repositoryName);

  Optional<Asset> readPath(int repositoryId, String path);
}
