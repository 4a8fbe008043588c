// Stand-in for the host's BlobAttributes.
package org.sonatype.nexus.blobstore.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import org.joda.time.DateTime;

/**
 * A blob's .properties file: each header as "@" + name, then sha1, size, creationTime (epoch ms),
 * deleted, deletedReason, deletedDateTime, originalLocation and softDeletedLocation.
 */
public class BlobAttributes
{
  private static final String HEADER_PREFIX = "@";

  private final Path path;

  private final Map<String, String> headers;

  private final BlobMetrics metrics;

  private boolean deleted;

  private String deletedReason;

  private DateTime deletedDateTime;

  private String originalLocation;

  private String softDeletedLocation;

  public BlobAttributes(final Path path, final Map<String, String> headers, final BlobMetrics metrics) {
    this.path = path;
    this.headers = new HashMap<>(headers);
    this.metrics = metrics;
  }

  /**
   * Reads the file, or returns null when there is none.
   */
  public static BlobAttributes load(final Path path) {
    if (!Files.exists(path)) {
      return null;
    }
    Properties properties = new Properties();
    try (InputStream in = Files.newInputStream(path)) {
      properties.load(in);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    Map<String, String> headers = new HashMap<>();
    properties.stringPropertyNames().stream()
        .filter(key -> key.startsWith(HEADER_PREFIX))
        .forEach(key -> headers.put(key.substring(1), properties.getProperty(key)));
    BlobAttributes attributes = new BlobAttributes(path, headers, new BlobMetrics(
        time(properties.getProperty("creationTime")), properties.getProperty("sha1"),
        Long.parseLong(properties.getProperty("size", "0"))));
    attributes.deleted = Boolean.parseBoolean(properties.getProperty("deleted"));
    attributes.deletedReason = properties.getProperty("deletedReason");
    attributes.deletedDateTime = time(properties.getProperty("deletedDateTime"));
    attributes.originalLocation = properties.getProperty("originalLocation");
    attributes.softDeletedLocation = properties.getProperty("softDeletedLocation");
    return attributes;
  }

  private static DateTime time(final String epochMillis) {
    return epochMillis == null || epochMillis.isBlank() ? null : new DateTime(Long.parseLong(epochMillis));
  }

  public Map<String, String> getHeaders() {
    return headers;
  }

  public BlobMetrics getMetrics() {
    return metrics;
  }

  public boolean isDeleted() {
    return deleted;
  }

  public void setDeleted(final boolean deleted) {
    this.deleted = deleted;
  }

  public void setDeletedReason(final String deletedReason) {
    this.deletedReason = deletedReason;
  }

  public void setDeletedDateTime(final DateTime deletedDateTime) {
    this.deletedDateTime = deletedDateTime;
  }

  public Optional<String> getOriginalLocation() {
    return Optional.ofNullable(originalLocation);
  }

  public void setOriginalLocation(final String originalLocation) {
    this.originalLocation = originalLocation;
  }

  public void setSoftDeletedLocation(final String softDeletedLocation) {
    this.softDeletedLocation = softDeletedLocation;
  }

  public Properties getProperties() {
    Properties properties = new Properties();
    headers.forEach((key, value) -> put(properties, HEADER_PREFIX + key, value));
    put(properties, "sha1", metrics.getSha1Hash());
    properties.setProperty("size", Long.toString(metrics.getContentSize()));
    put(properties, "creationTime", millis(metrics.getCreationTime()));
    properties.setProperty("deleted", Boolean.toString(deleted));
    put(properties, "deletedReason", deletedReason);
    put(properties, "deletedDateTime", millis(deletedDateTime));
    put(properties, "originalLocation", originalLocation);
    put(properties, "softDeletedLocation", softDeletedLocation);
    return properties;
  }

  private static void put(final Properties properties, final String key, final String value) {
    if (value != null) {
      properties.setProperty(key, value);
    }
  }

  private static String millis(final DateTime time) {
    return time == null ? null : Long.toString(time.getMillis());
  }

  public void writeProperties() {
    try {
      Files.createDirectories(path.getParent());
      try (OutputStream out = Files.newOutputStream(path)) {
        getProperties().store(out, null);
      }
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
