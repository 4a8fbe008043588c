// Stand-in for the host's BlobStoreException.
package org.sonatype.nexus.blobstore.api;

public class BlobStoreException
    extends RuntimeException
{
  public BlobStoreException(final String message, final BlobId blobId) {
    super(message + (blobId != null ? ", blob id: " + blobId : ""));
  }
}
