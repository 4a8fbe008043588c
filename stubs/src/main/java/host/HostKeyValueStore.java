// Example host: the global key-value store, kept in <data>/kv.properties.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;

import org.sonatype.nexus.kv.GlobalKeyValueStore;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class HostKeyValueStore
    implements GlobalKeyValueStore
{
  private final Path file;

  private final Properties values = new Properties();

  public HostKeyValueStore(@Value("${host.data:data}") final String dataDir) throws IOException {
    this.file = Path.of(dataDir, "kv.properties");
    if (Files.exists(file)) {
      try (InputStream in = Files.newInputStream(file)) {
        values.load(in);
      }
    }
  }

  @Override
  public synchronized Optional<String> getString(final String key) {
    return Optional.ofNullable(values.getProperty(key));
  }

  @Override
  public synchronized void setString(final String key, final String value) {
    // Each write rewrites the whole local file, so nodes do not share values, unlike Nexus, which
    // keeps them in its database.
    values.setProperty(key, value);
    try {
      Files.createDirectories(file.getParent());
      try (OutputStream out = Files.newOutputStream(file)) {
        values.store(out, null);
      }
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public Optional<Boolean> getBoolean(final String key) {
    return getString(key).map(Boolean::parseBoolean);
  }

  @Override
  public void setBoolean(final String key, final boolean value) {
    setString(key, Boolean.toString(value));
  }
}
