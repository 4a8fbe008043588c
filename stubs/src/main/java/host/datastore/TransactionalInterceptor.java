// Example host: runs each @Transactional method in a data session that commits when it returns.
package host.datastore;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.sonatype.nexus.datastore.api.DataSession;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.transaction.UnitOfWork;
import org.springframework.beans.factory.ObjectProvider;

/**
 * A call made inside another transactional call joins its session.
 */
public class TransactionalInterceptor
    implements MethodInterceptor
{
  private final ObjectProvider<DataSessionSupplier> sessionSupplier;

  public TransactionalInterceptor(final ObjectProvider<DataSessionSupplier> sessionSupplier) {
    this.sessionSupplier = sessionSupplier;
  }

  @Override
  public Object invoke(final MethodInvocation invocation) throws Throwable {
    if (UnitOfWork.currentSession() != null) {
      return invocation.proceed();
    }
    try (DataSession session = sessionSupplier.getObject().openSession()) {
      UnitOfWork.begin(session);
      try {
        Object result = invocation.proceed();
        session.getTransaction().commit();
        return result;
      }
      catch (Throwable e) {
        session.getTransaction().rollback();
        throw e;
      }
      finally {
        UnitOfWork.end();
      }
    }
  }
}
