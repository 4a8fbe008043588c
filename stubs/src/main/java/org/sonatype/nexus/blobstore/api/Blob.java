// Stand-in for the host's Blob.
package org.sonatype.nexus.blobstore.api;

public interface Blob
{
  BlobId getId();
}
