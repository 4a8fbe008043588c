// Stand-in for the host's ContentFacetStores.
package org.sonatype.nexus.repository.content.facet;

import org.sonatype.nexus.repository.content.store.AssetBlobStore;
import org.sonatype.nexus.repository.content.store.AssetStore;

public class ContentFacetStores
{
  public final AssetBlobStore<?> assetBlobStore;

  public final AssetStore assetStore;

  public ContentFacetStores(final AssetBlobStore<?> assetBlobStore, final AssetStore assetStore) {
    this.assetBlobStore = assetBlobStore;
    this.assetStore = assetStore;
  }
}
