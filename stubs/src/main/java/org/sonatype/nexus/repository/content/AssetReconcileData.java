// Stand-in for the host's AssetReconcileData.
package org.sonatype.nexus.repository.content;

import org.sonatype.nexus.blobstore.api.BlobRef;

/**
 * An asset record's repository, path and blob.
 */
public class AssetReconcileData
{
  private final String repository;

  private final String path;

  private final BlobRef blobRef;

  public AssetReconcileData(final String repository, final String path, final BlobRef blobRef) {
    this.repository = repository;
    this.path = path;
    this.blobRef = blobRef;
  }

  public String getRepository() {
    return repository;
  }

  public String getPath() {
    return path;
  }

  public BlobRef getBlobRef() {
    return blobRef;
  }
}
