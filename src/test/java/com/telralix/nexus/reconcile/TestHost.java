/*
 * Wraps one example-host instance for tests. It starts the host on a given data folder and lets it
 * pick a free port, then reaches the host over HTTP under /service/rest and through its beans and
 * task scheduler. runTask and awaitIdle poll the scheduler until no task runs, so a test can read
 * the results straight after. writeExample lays out the blob files, repository list and asset
 * records that the reconcile tests share.
 */
package com.telralix.nexus.reconcile;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;

import host.ExampleHost;
import host.tasks.HostTaskScheduler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.scheduling.TaskInfo;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the example host on a data folder and a free port, and reaches it as a user does.
 */
public class TestHost
    implements AutoCloseable
{
  /**
   * Task type ids, which task(...) uses to find the scheduled task of each kind.
   */
  public static final String PLAN_TASK = "blobstore.planReconciliation";

  public static final String EXECUTE_TASK = "blobstore.executeReconciliationPlan";

  static final ObjectMapper mapper = new ObjectMapper();

  private final HttpClient http = HttpClient.newHttpClient();

  final Path data;

  final Map<String, Object> settings = new HashMap<>();

  ExampleHost host;

  /**
   * The extra settings come as key, value pairs. They are put after the defaults, so they can
   * override host.data or host.port. An odd count fails with ArrayIndexOutOfBoundsException.
   */
  public TestHost(final Path data, final Object... settings) {
    this.data = data;
    this.settings.put("host.data", data.toString());
    this.settings.put("host.port", "0");
    for (int i = 0; i < settings.length; i += 2) {
      this.settings.put((String) settings[i], settings[i + 1]);
    }
  }

  public TestHost start() throws Exception {
    host = ExampleHost.start(settings);
    return this;
  }

  /**
   * Starts again with the same settings and data folder, so whatever the host keeps there survives
   * the restart.
   */
  public TestHost restart() throws Exception {
    close();
    return start();
  }

  public <T> T bean(final Class<T> type) {
    return host.getBean(type);
  }

  public HttpResponse<String> call(final String method, final String path) throws Exception {
    // The port is read from the running host on each call, so calls keep working after a restart.
    URI uri = URI.create("http://127.0.0.1:" + host.port() + "/service/rest" + path);
    return http.send(HttpRequest.newBuilder(uri).method(method, HttpRequest.BodyPublishers.noBody()).build(),
        HttpResponse.BodyHandlers.ofString());
  }

  public JsonNode get(final String path) throws Exception {
    // Parses the body as JSON whatever the status code, so an error response whose body is not
    // JSON makes the parse throw.
    return mapper.readTree(call("GET", path).body());
  }

  public TaskInfo task(final String typeId) {
    // Returns the first task with the type id. If there is none, orElseThrow throws
    // NoSuchElementException.
    return bean(HostTaskScheduler.class).listsTasks().stream()
        .filter(task -> task.getTypeId().equals(typeId)).findFirst().orElseThrow();
  }

  /**
   * Runs the task with the entries added to its configuration for this run, and waits until no
   * task runs.
   */
  public void runTask(final String typeId, final String... entries) throws Exception {
    TaskInfo task = task(typeId);
    TaskConfiguration configuration = task.getConfiguration();
    // Snapshots the configuration before the entries are applied, so each key can be set back
    // after the run.
    Map<String, String> before = configuration.asMap();
    for (int i = 0; i < entries.length; i += 2) {
      configuration.setString(entries[i], entries[i + 1]);
    }
    task.runNow();
    awaitIdle();
    for (int i = 0; i < entries.length; i += 2) {
      // Sets each key back to its earlier value. For a key that was absent before, before.get
      // yields null and setString is called with null.
      configuration.setString(entries[i], before.get(entries[i]));
    }
  }

  public void awaitIdle() throws Exception {
    long deadline = System.currentTimeMillis() + 30_000;
    // Polls every 50 ms for up to 30 seconds, and fails the test with "tasks still running" if any
    // task is still running at the deadline.
    while (bean(HostTaskScheduler.class).listsTasks().stream()
        .anyMatch(task -> ((HostTaskScheduler.HostTaskInfo) task).isRunning())) {
      assertTrue(System.currentTimeMillis() < deadline, "tasks still running");
      Thread.sleep(50);
    }
  }

  @Override
  public void close() {
    if (host != null) {
      host.close();
      // Clearing the field makes a second close do nothing.
      host = null;
    }
  }

  /**
   * Repository r1 (raw) on blob store "default" with: b-ok healthy; b-noprops without .properties;
   * b-nobytes without .bytes; b-deleted soft deleted with a matching record; b-norecord without
   * an asset record; b-orphan with neither properties nor record; and a record of b-gone, whose
   * blob is gone.
   */
  public static void writeExample(final Path data) throws IOException {
    Path dir = Files.createDirectories(data.resolve("blobstores/default/content/vol-01/chap-01"));
    Files.writeString(data.resolve("repositories.json"),
        "[{\"name\":\"r1\",\"format\":\"raw\",\"blobStore\":\"default\"}]");
    // Only these five blobs get bytes, so nobytes has none and gone has no files at all.
    for (String blob : new String[]{"ok", "noprops", "deleted", "norecord", "orphan"}) {
      Files.writeString(dir.resolve("b-" + blob + ".bytes"), "hello");
    }
    // The sha1 and size written here match the asset records below: s-<name> and 5, the byte
    // length of "hello". Only b-deleted is marked deleted=true.
    for (String blob : new String[]{"ok", "nobytes", "deleted", "norecord"}) {
      Files.writeString(dir.resolve("b-" + blob + ".properties"), String.join("\n",
          "@Bucket.repo-name=r1", "@BlobStore.blob-name=docs/" + blob + ".txt", "sha1=s-" + blob, "size=5",
          "creationTime=" + System.currentTimeMillis(), "deleted=" + blob.equals("deleted")));
    }
    StringBuilder assets = new StringBuilder("[");
    for (String blob : new String[]{"ok", "noprops", "nobytes", "deleted", "gone"}) {
      // The builder starts with "[", so a length above 1 means an entry is already there and a
      // comma is needed.
      assets.append(assets.length() > 1 ? "," : "").append(String.format(
          "{\"repository\":\"r1\",\"path\":\"docs/%s.txt\",\"blobStore\":\"default\",\"blobId\":\"b-%s\","
              + "\"blobCreated\":\"%s\",\"sha1\":\"s-%s\",\"size\":5}",
          blob, blob, OffsetDateTime.now(ZoneOffset.UTC), blob));
    }
    Files.writeString(data.resolve("assets.json"), assets.append("]").toString());
  }
}
