// Stand-in for the host's BlobStoreManager.
package org.sonatype.nexus.blobstore.api;

import java.util.Optional;

public interface BlobStoreManager
{
  BlobStore get(String name);

  Iterable<BlobStore> browse();

  /**
   * The group the blob store belongs to, if any.
   */
  Optional<String> getParent(String name);

  boolean existBlobFile(BlobId blobId, BlobStore blobStore);
}
