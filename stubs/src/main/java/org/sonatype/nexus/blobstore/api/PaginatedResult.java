// Stand-in for the host's PaginatedResult.
package org.sonatype.nexus.blobstore.api;

import java.util.List;

public class PaginatedResult<T>
{
  private final List<T> results;

  private final String nextContinuationToken;

  public PaginatedResult(final List<T> results, final String nextContinuationToken) {
    this.results = results;
    this.nextContinuationToken = nextContinuationToken;
  }

  public List<T> getResults() {
    return results;
  }

  /**
   * Null on the last page.
   */
  public String getNextContinuationToken() {
    return nextContinuationToken;
  }
}
