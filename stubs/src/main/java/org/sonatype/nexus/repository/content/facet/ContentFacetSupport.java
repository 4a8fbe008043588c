// Stand-in for the host's ContentFacetSupport.
package org.sonatype.nexus.repository.content.facet;

/**
 * A repository's content: the node it is on, its content id and its stores.
 */
public class ContentFacetSupport
    implements ContentFacet
{
  private final String nodeName;

  private final int contentRepositoryId;

  private final ContentFacetStores stores;

  public ContentFacetSupport(final String nodeName, final int contentRepositoryId, final ContentFacetStores stores) {
    this.nodeName = nodeName;
    this.contentRepositoryId = contentRepositoryId;
    this.stores = stores;
  }

  public String nodeName() {
    return nodeName;
  }

  public int contentRepositoryId() {
    return contentRepositoryId;
  }

  public ContentFacetStores stores() {
    return stores;
  }
}
