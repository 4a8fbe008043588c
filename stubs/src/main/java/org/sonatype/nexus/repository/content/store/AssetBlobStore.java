// Stand-in for the host's AssetBlobStore.
package org.sonatype.nexus.repository.content.store;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.repository.content.AssetBlob;
import org.sonatype.nexus.repository.content.AssetReconcileData;

public interface AssetBlobStore<T extends AssetBlobDAO>
{
  Optional<AssetBlob> readAssetBlob(BlobRef blobRef);

  Optional<AssetBlob> readAssetBlobByPathAndRepository(BlobRef blobRef, String path, String repositoryName);

  /**
   * Asset records whose blob was created within the range.
   */
  int countAssetBlobsWithinDuration(OffsetDateTime from, OffsetDateTime to);

  Continuation<AssetReconcileData> browseAssetBlobsWithinDuration(
      int limit,
      OffsetDateTime from,
      OffsetDateTime to,
      String continuationToken);

  Collection<AssetReconcileData> browseAssetBlobsByBlobRefs(List<BlobRef> blobRefs);
}
