// Example host: starts the plug-in the way the host does and serves its REST resources.
package host;

import java.net.URI;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import host.datastore.MyBatisDataStore;
import host.tasks.HostTaskScheduler;

import com.sun.net.httpserver.HttpServer;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.goodies.lifecycle.Lifecycle;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.kv.GlobalKeyValueStore;
import org.sonatype.nexus.rest.Resource;
import org.sonatype.nexus.upgrade.datastore.RepeatableDatabaseMigrationStep;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

/**
 * Settings are system properties, or the map given to start: host.data, host.port, host.db.url,
 * host.db.user, host.db.password, host.node.id and the plug-in's own.
 */
public class ExampleHost
    implements AutoCloseable
{
  private static final Logger log = LoggerFactory.getLogger(ExampleHost.class);

  private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();

  private final List<Lifecycle> started = new ArrayList<>();

  private HttpServer server;

  public static void main(final String[] args) throws Exception {
    ExampleHost host = start(Map.of());
    Runtime.getRuntime().addShutdownHook(new Thread(host::close));
    log.info("Serving http://127.0.0.1:{}/service/rest", host.port());
    Thread.currentThread().join();
  }

  public static ExampleHost start(final Map<String, Object> settings) throws Exception {
    ExampleHost host = new ExampleHost();
    try {
      host.run(settings);
    }
    catch (Exception e) {
      host.close();
      throw e;
    }
    return host;
  }

  private void run(final Map<String, Object> settings) throws Exception {
    // the plug-in and the host's services; the advisor and the DAO registrar are in HostConfig
    context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("host", settings));
    context.scan("com.telralix.nexus.reconcile", "host");
    context.refresh();

    MyBatisDataStore dataStore = context.getBean(MyBatisDataStore.class);
    dataStore.createSchemas();
    migrate(dataStore);

    List<Map.Entry<String, Object>> managed =
        new ArrayList<>(context.getBeansWithAnnotation(ManagedLifecycle.class).entrySet());
    managed.sort(Comparator.comparing(bean -> context.findAnnotationOnBean(bean.getKey(), ManagedLifecycle.class).phase()));
    for (Map.Entry<String, Object> bean : managed) {
      ((Lifecycle) bean.getValue()).start();
      started.add(0, (Lifecycle) bean.getValue());
    }
    HostEventManager eventManager = context.getBean(HostEventManager.class);
    context.getBeansOfType(EventAware.class).values().forEach(eventManager::register);

    context.getBean(HostTaskScheduler.class).runUpgradeTasks();

    ResourceConfig resources = new ResourceConfig().register(JacksonFeature.class);
    context.getBeansOfType(Resource.class).values().forEach(resources::register);
    int port = Integer.parseInt(context.getEnvironment().getProperty("host.port", "8081"));
    server = JdkHttpServerFactory.createHttpServer(URI.create("http://127.0.0.1:" + port + "/service/rest"), resources);
  }

  /**
   * Runs each migration step whose checksum differs from the one recorded at its last run.
   */
  private void migrate(final MyBatisDataStore dataStore) throws Exception {
    GlobalKeyValueStore kv = context.getBean(GlobalKeyValueStore.class);
    for (RepeatableDatabaseMigrationStep step : context.getBeansOfType(RepeatableDatabaseMigrationStep.class).values()) {
      String key = "host.migration." + step.getClass().getName();
      String checksum = String.valueOf(step.getChecksum());
      if (!kv.getString(key).orElse("").equals(checksum)) {
        try (Connection connection = dataStore.getDataSource().getConnection()) {
          step.migrate(connection);
        }
        kv.setString(key, checksum);
      }
    }
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public <T> T getBean(final Class<T> type) {
    return context.getBean(type);
  }

  @Override
  public void close() {
    if (server != null) {
      server.stop(0);
    }
    for (Lifecycle lifecycle : started) {
      try {
        lifecycle.stop();
      }
      catch (Exception e) {
        log.warn("Failed to stop {}", lifecycle, e);
      }
    }
    started.clear();
    if (context.isActive()) {
      context.getBean(HostTaskScheduler.class).shutdown();
      context.getBean(MyBatisDataStore.class).close();
      context.close();
    }
  }
}
