// Example host: the list behind each Continuation that the host hands out.
package host.datastore;

import java.util.ArrayList;
import java.util.Collection;

import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.common.entity.ContinuationAware;

/**
 * A page of results. Its token is the one given, or else the last row's token.
 */
public class ContinuationList<E>
    extends ArrayList<E>
    implements Continuation<E>
{
  private final String token;

  public ContinuationList() {
    this(new ArrayList<>(), null);
  }

  public ContinuationList(final Collection<E> items, final String token) {
    super(items);
    this.token = token;
  }

  @Override
  public String nextContinuationToken() {
    if (token != null || isEmpty()) {
      return token;
    }
    return get(size() - 1) instanceof ContinuationAware last ? last.nextContinuationToken() : null;
  }
}
