// Stand-in for the host's BlobId.
package org.sonatype.nexus.blobstore.api;

import java.time.OffsetDateTime;
import java.util.Objects;

/**
 * A blob's id, with the time of its date-based folder when it has one. Equal by id.
 */
public class BlobId
{
  private final String id;

  private final OffsetDateTime blobCreatedRef;

  public BlobId(final String id) {
    this(id, null);
  }

  public BlobId(final String id, final OffsetDateTime blobCreatedRef) {
    this.id = Objects.requireNonNull(id);
    this.blobCreatedRef = blobCreatedRef;
  }

  public String asUniqueString() {
    return id;
  }

  public OffsetDateTime getBlobCreatedRef() {
    return blobCreatedRef;
  }

  /**
   * No blob here is stored under a path of its own, so this is always null.
   */
  public String getBlobstorePath() {
    return null;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof BlobId other && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public String toString() {
    return id;
  }
}
