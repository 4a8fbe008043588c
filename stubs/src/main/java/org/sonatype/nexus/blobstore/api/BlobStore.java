// Stand-in for the host's BlobStore.
package org.sonatype.nexus.blobstore.api;

import java.time.OffsetDateTime;
import java.util.Map;
import java.util.stream.Stream;

public interface BlobStore
{
  String REPO_NAME_HEADER = "Bucket.repo-name";

  String BLOB_NAME_HEADER = "BlobStore.blob-name";

  String CREATED_BY_HEADER = "BlobStore.created-by";

  String CREATED_BY_IP_HEADER = "BlobStore.created-by-ip";

  String CONTENT_TYPE_HEADER = "BlobStore.content-type";

  BlobStoreConfiguration getBlobStoreConfiguration();

  boolean bytesExists(BlobId blobId);

  /**
   * Null when the blob has no bytes, or is soft deleted and includeDeleted is false.
   */
  Blob get(BlobId blobId, boolean includeDeleted);

  /**
   * Null when the blob has no properties file.
   */
  BlobAttributes getBlobAttributes(BlobId blobId);

  BlobAttributes createBlobAttributesInstance(BlobId blobId, Map<String, String> headers, BlobMetrics metrics);

  BlobAttributes createBlobAttributes(BlobId blobId, Map<String, String> headers, BlobMetrics metrics);

  boolean undelete(BlobStoreUsageChecker usageChecker, BlobId blobId, BlobAttributes attributes, boolean isDryRun);

  Stream<BlobId> getDirectPathBlobIdStream(String prefix);

  /**
   * Pages the ids of blobs whose path starts with the prefix and whose files changed within the
   * interval.
   */
  PaginatedResult<BlobId> getBlobIdUpdatedSinceStream(
      String prefix,
      OffsetDateTime start,
      OffsetDateTime end,
      String continuationToken,
      int pageSize);
}
