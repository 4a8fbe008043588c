// Example host: the blob store manager; each folder under <data>/blobstores is a file blob store.
package host.blobstore;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * There are no blob store groups here.
 */
@Component
public class HostBlobStoreManager
    implements BlobStoreManager
{
  private final Path root;

  private final Map<String, BlobStore> blobStores = new ConcurrentHashMap<>();

  public HostBlobStoreManager(@Value("${host.data:data}") final String dataDir) {
    this.root = Path.of(dataDir, "blobstores");
  }

  @Override
  public BlobStore get(final String name) {
    Path dir = root.resolve(name);
    return Files.isDirectory(dir) ? blobStores.computeIfAbsent(name, key -> new FileBlobStore(key, dir)) : null;
  }

  @Override
  public Iterable<BlobStore> browse() {
    if (!Files.isDirectory(root)) {
      return List.of();
    }
    try (Stream<Path> dirs = Files.list(root)) {
      return dirs.filter(Files::isDirectory).map(dir -> get(dir.getFileName().toString())).sorted(
          (a, b) -> a.getBlobStoreConfiguration().getName().compareTo(b.getBlobStoreConfiguration().getName())).toList();
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public Optional<String> getParent(final String name) {
    // Always empty here, while Nexus answers with the name of the group that holds the store.
    return Optional.empty();
  }

  @Override
  public boolean existBlobFile(final BlobId blobId, final BlobStore blobStore) {
    return blobStore.bytesExists(blobId);
  }
}
