// Stand-in for the host's AssetBlob.
package org.sonatype.nexus.repository.content;

import java.time.OffsetDateTime;
import java.util.Map;
import java.util.Optional;
import org.sonatype.nexus.blobstore.api.BlobRef;

public class AssetBlob
{
  private final BlobRef blobRef;

  private final long blobSize;

  private final String contentType;

  private final Map<String, String> checksums;

  private final OffsetDateTime blobCreated;

  private final String createdBy;

  private final String createdByIp;

  public AssetBlob(
      final BlobRef blobRef,
      final long blobSize,
      final String contentType,
      final Map<String, String> checksums,
      final OffsetDateTime blobCreated,
      final String createdBy,
      final String createdByIp)
  {
    this.blobRef = blobRef;
    this.blobSize = blobSize;
    this.contentType = contentType;
    this.checksums = checksums;
    this.blobCreated = blobCreated;
    this.createdBy = createdBy;
    this.createdByIp = createdByIp;
  }

  public BlobRef blobRef() {
    return blobRef;
  }

  public long blobSize() {
    return blobSize;
  }

  public String contentType() {
    return contentType;
  }

  /**
   * Keyed by HashAlgorithm name.
   */
  public Map<String, String> checksums() {
    return checksums;
  }

  public OffsetDateTime blobCreated() {
    return blobCreated;
  }

  public Optional<String> createdBy() {
    return Optional.ofNullable(createdBy);
  }

  public Optional<String> createdByIp() {
    return Optional.ofNullable(createdByIp);
  }
}
