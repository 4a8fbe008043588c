// Stand-in for the host's BlobMetrics.
package org.sonatype.nexus.blobstore.api;

import java.time.OffsetDateTime;
import org.joda.time.DateTime;

public class BlobMetrics
{
  private final DateTime creationTime;

  private final String sha1Hash;

  private final long contentSize;

  private OffsetDateTime lastDownloaded;

  public BlobMetrics(final DateTime creationTime, final String sha1Hash, final long contentSize) {
    this.creationTime = creationTime;
    this.sha1Hash = sha1Hash;
    this.contentSize = contentSize;
  }

  public DateTime getCreationTime() {
    return creationTime;
  }

  public String getSha1Hash() {
    return sha1Hash;
  }

  public long getContentSize() {
    return contentSize;
  }

  public void setLastDownloaded(final OffsetDateTime lastDownloaded) {
    this.lastDownloaded = lastDownloaded;
  }
}
