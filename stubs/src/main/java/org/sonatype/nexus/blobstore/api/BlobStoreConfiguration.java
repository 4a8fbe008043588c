// Stand-in for the host's BlobStoreConfiguration.
package org.sonatype.nexus.blobstore.api;

public class BlobStoreConfiguration
{
  private final String name;

  public BlobStoreConfiguration(final String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
