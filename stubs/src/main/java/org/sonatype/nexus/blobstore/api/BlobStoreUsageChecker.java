// Stand-in for the host's BlobStoreUsageChecker.
package org.sonatype.nexus.blobstore.api;

/**
 * Tells whether a blob is still in use.
 */
@FunctionalInterface
public interface BlobStoreUsageChecker
{
  boolean test(BlobStore blobStore, BlobId blobId, String blobName);
}
