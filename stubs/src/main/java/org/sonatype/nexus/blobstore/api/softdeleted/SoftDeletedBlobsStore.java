// Stand-in for the host's SoftDeletedBlobsStore.
package org.sonatype.nexus.blobstore.api.softdeleted;

import org.sonatype.nexus.blobstore.api.BlobId;

public interface SoftDeletedBlobsStore
{
  void deleteRecord(String blobStoreName, BlobId blobId);
}
