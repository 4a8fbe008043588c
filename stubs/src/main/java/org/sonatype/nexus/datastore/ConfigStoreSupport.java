// Stand-in for the host's ConfigStoreSupport.
package org.sonatype.nexus.datastore;

import java.lang.reflect.ParameterizedType;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.datastore.api.DataAccess;
import org.sonatype.nexus.datastore.api.DataSession;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.transaction.UnitOfWork;

/**
 * Base of a store: dao() is the mapper of the type argument in the current transaction.
 */
public abstract class ConfigStoreSupport<T extends DataAccess>
    extends ComponentSupport
{
  protected final DataSessionSupplier sessionSupplier;

  private final Class<T> daoClass;

  @SuppressWarnings("unchecked")
  protected ConfigStoreSupport(final DataSessionSupplier sessionSupplier) {
    this.sessionSupplier = sessionSupplier;
    Class<?> type = getClass();
    while (!(type.getGenericSuperclass() instanceof ParameterizedType parameterized
        && parameterized.getRawType() == ConfigStoreSupport.class)) {
      type = type.getSuperclass();
    }
    this.daoClass = (Class<T>) ((ParameterizedType) type.getGenericSuperclass()).getActualTypeArguments()[0];
  }

  protected T dao() {
    return thisSession().access(daoClass);
  }

  protected DataSession thisSession() {
    DataSession session = UnitOfWork.currentSession();
    if (session == null) {
      throw new IllegalStateException("Not called within a transactional method");
    }
    return session;
  }
}
