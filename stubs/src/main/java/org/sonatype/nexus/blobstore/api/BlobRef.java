// Stand-in for the host's BlobRef.
package org.sonatype.nexus.blobstore.api;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Points at a blob: node, blob store, blob id and the time of its date-based folder.
 */
public class BlobRef
{
  /**
   * The date-based folder of a blob, such as 2026/12/17/10/30.
   */
  public static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy/MM/dd/HH/mm");

  private final String node;

  private final String store;

  private final String blobId;

  private final OffsetDateTime dateBasedRef;

  public BlobRef(final String node, final String store, final String blobId, final OffsetDateTime dateBasedRef) {
    this.node = node;
    this.store = store;
    this.blobId = blobId;
    this.dateBasedRef = dateBasedRef;
  }

  public String getStore() {
    return store;
  }

  public BlobId getBlobId() {
    return new BlobId(blobId, dateBasedRef);
  }

  public OffsetDateTime getDateBasedRef() {
    return dateBasedRef;
  }
}
