// Stand-in for the host's Continuation.
package org.sonatype.nexus.common.entity;

import java.util.Collection;

/**
 * A page of results with the token that continues after it.
 */
public interface Continuation<E>
    extends Collection<E>
{
  String nextContinuationToken();
}
