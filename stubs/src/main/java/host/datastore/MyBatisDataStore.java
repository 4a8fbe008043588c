// Example host: the MyBatis data store behind every ConfigStoreSupport store.
package host.datastore;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.mapping.VendorDatabaseIdProvider;
import org.apache.ibatis.reflection.factory.DefaultObjectFactory;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.datastore.api.DataAccess;
import org.sonatype.nexus.datastore.api.DataSession;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.transaction.Transaction;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Opens MyBatis sessions on the configured database (an H2 file under the data folder unless
 * host.db.url says otherwise). The host adds each store's DAO, then makes their schemas.
 */
@Component
public class MyBatisDataStore
    extends ComponentSupport
    implements DataSessionSupplier
{
  private final PooledDataSource dataSource;

  private final org.apache.ibatis.session.Configuration configuration;

  private final String dialect;

  private final List<Class<? extends DataAccess>> daos = new ArrayList<>();

  private SqlSessionFactory sessionFactory;

  public MyBatisDataStore(
      @Value("${host.data:data}") final String dataDir,
      @Value("${host.db.url:}") final String url,
      @Value("${host.db.user:}") final String user,
      @Value("${host.db.password:}") final String password) throws Exception
  {
    // H2 closes the file when close() closes the pool, after the components have stopped
    String jdbcUrl = url.isEmpty()
        ? "jdbc:h2:file:" + Path.of(dataDir, "db", "reconcile").toAbsolutePath() + ";DB_CLOSE_ON_EXIT=FALSE"
        : url;
    String driver = jdbcUrl.startsWith("jdbc:postgresql:") ? "org.postgresql.Driver" : "org.h2.Driver";
    dataSource = new PooledDataSource(driver, jdbcUrl, user, password);
    dataSource.setPoolMaximumActiveConnections(20);
    try (Connection connection = dataSource.getConnection()) {
      dialect = connection.getMetaData().getDatabaseProductName();
    }
    configuration = new org.apache.ibatis.session.Configuration(
        new Environment("host", new JdbcTransactionFactory(), dataSource));
    configuration.setDatabaseId(new VendorDatabaseIdProvider().getDatabaseId(dataSource));
    configuration.setObjectFactory(new DefaultObjectFactory()
    {
      @Override
      public <T> T create(final Class<T> type) {
        return type == Continuation.class ? type.cast(new ContinuationList<>()) : super.create(type);
      }
    });
    configuration.getTypeHandlerRegistry().register(Map.class, new JsonMapTypeHandler());
  }

  public DataSource getDataSource() {
    return dataSource;
  }

  /**
   * Loads the DAO's mapper XML, which lies beside the interface.
   */
  public synchronized void addDao(final Class<? extends DataAccess> dao) {
    if (!configuration.hasMapper(dao)) {
      configuration.addMapper(dao);
      daos.add(dao);
    }
  }

  /**
   * Makes each DAO's schema. A schema that needs another one (a foreign key) is tried again after
   * the others.
   */
  public synchronized void createSchemas() {
    sessionFactory = new SqlSessionFactoryBuilder().build(configuration);
    List<Class<? extends DataAccess>> pending = new ArrayList<>(daos);
    while (!pending.isEmpty()) {
      int before = pending.size();
      RuntimeException failure = null;
      for (Class<? extends DataAccess> dao : List.copyOf(pending)) {
        try (DataSession session = openSession()) {
          session.access(dao).createSchema();
          session.getTransaction().commit();
          pending.remove(dao);
          log.info("Schema of {} ready", dao.getSimpleName());
        }
        catch (RuntimeException e) {
          failure = e;
        }
      }
      if (pending.size() == before) {
        throw failure;
      }
    }
  }

  @Override
  public DataSession openSession() {
    return new MyBatisSession(sessionFactory.openSession(false));
  }

  public void close() {
    dataSource.forceCloseAll();
  }

  private class MyBatisSession
      implements DataSession, Transaction
  {
    private final SqlSession session;

    MyBatisSession(final SqlSession session) {
      this.session = session;
    }

    @Override
    public <D extends DataAccess> D access(final Class<D> type) {
      return session.getMapper(type);
    }

    @Override
    public String sqlDialect() {
      return dialect;
    }

    @Override
    public Transaction getTransaction() {
      return this;
    }

    /**
     * The connection starts its next transaction with the next statement, so there is nothing to
     * do here.
     */
    @Override
    public void begin() {
    }

    @Override
    public void commit() {
      session.commit(true);
    }

    @Override
    public void rollback() {
      session.rollback(true);
    }

    @Override
    public void close() {
      session.close();
    }
  }
}
