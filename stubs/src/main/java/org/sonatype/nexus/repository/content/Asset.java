// Stand-in for the host's Asset.
package org.sonatype.nexus.repository.content;

import java.time.OffsetDateTime;
import java.util.Optional;

public class Asset
{
  private final String path;

  private final OffsetDateTime lastDownloaded;

  public Asset(final String path, final OffsetDateTime lastDownloaded) {
    this.path = path;
    this.lastDownloaded = lastDownloaded;
  }

  public String path() {
    return path;
  }

  public Optional<OffsetDateTime> lastDownloaded() {
    return Optional.ofNullable(lastDownloaded);
  }
}
