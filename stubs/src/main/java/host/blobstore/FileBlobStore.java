// Example host: a file blob store, the folder <data>/blobstores/<name>.
package host.blobstore;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobAttributes;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobMetrics;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreConfiguration;
import org.sonatype.nexus.blobstore.api.BlobStoreUsageChecker;
import org.sonatype.nexus.blobstore.api.PaginatedResult;

/**
 * A blob is content/<dirs>/<id>.bytes and <id>.properties, found by walking content/. A blob under
 * a yyyy/MM/dd/HH/mm folder has that time as its created ref; blobs under content/directpath/ are
 * the direct-path ones.
 */
public class FileBlobStore
    implements BlobStore
{
  private static final String BYTES = ".bytes";

  private static final String PROPERTIES = ".properties";

  private static final String DIRECT_PATH = "directpath/";

  private final BlobStoreConfiguration configuration;

  private final Path content;

  public FileBlobStore(final String name, final Path root) {
    this.configuration = new BlobStoreConfiguration(name);
    this.content = root.resolve("content");
  }

  @Override
  public BlobStoreConfiguration getBlobStoreConfiguration() {
    return configuration;
  }

  @Override
  public boolean bytesExists(final BlobId blobId) {
    return find(blobId, BYTES).isPresent();
  }

  @Override
  public Blob get(final BlobId blobId, final boolean includeDeleted) {
    if (!bytesExists(blobId)) {
      return null;
    }
    BlobAttributes attributes = getBlobAttributes(blobId);
    // The blob handed back carries only its id, unlike the blob from Nexus's store, which also
    // gives its headers, metrics and content.
    return includeDeleted || attributes == null || !attributes.isDeleted() ? () -> blobId : null;
  }

  @Override
  public BlobAttributes getBlobAttributes(final BlobId blobId) {
    return find(blobId, PROPERTIES).map(BlobAttributes::load).orElse(null);
  }

  @Override
  public BlobAttributes createBlobAttributesInstance(
      final BlobId blobId,
      final Map<String, String> headers,
      final BlobMetrics metrics)
  {
    return new BlobAttributes(propertiesPath(blobId), headers, metrics);
  }

  @Override
  public BlobAttributes createBlobAttributes(
      final BlobId blobId,
      final Map<String, String> headers,
      final BlobMetrics metrics)
  {
    BlobAttributes attributes = createBlobAttributesInstance(blobId, headers, metrics);
    attributes.writeProperties();
    return attributes;
  }

  @Override
  public boolean undelete(
      final BlobStoreUsageChecker usageChecker,
      final BlobId blobId,
      final BlobAttributes attributes,
      final boolean isDryRun)
  {
    String blobName = attributes.getHeaders().get(BLOB_NAME_HEADER);
    if (!attributes.isDeleted() || !usageChecker.test(this, blobId, blobName)) {
      return false;
    }
    if (!isDryRun) {
      attributes.setDeleted(false);
      attributes.setDeletedReason(null);
      attributes.setDeletedDateTime(null);
      attributes.writeProperties();
    }
    return true;
  }

  @Override
  public Stream<BlobId> getDirectPathBlobIdStream(final String prefix) {
    return blobFiles()
        .filter(path -> relative(path).startsWith(DIRECT_PATH + prefix))
        .map(this::blobId)
        .distinct();
  }

  /**
   * The token is the number of ids handed out before the page.
   */
  @Override
  public PaginatedResult<BlobId> getBlobIdUpdatedSinceStream(
      final String prefix,
      final OffsetDateTime start,
      final OffsetDateTime end,
      final String continuationToken,
      final int pageSize)
  {
    List<BlobId> ids = blobFiles()
        .filter(path -> relative(path).startsWith(prefix))
        .filter(path -> within(path, start, end))
        .sorted()
        .map(this::blobId)
        .distinct()
        .toList();
    int from = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
    int to = Math.min(ids.size(), from + pageSize);
    return new PaginatedResult<>(ids.subList(Math.min(from, to), to), to < ids.size() ? Integer.toString(to) : null);
  }

  private Path propertiesPath(final BlobId blobId) {
    // A blob with no files yet and no created ref goes into the fixed folder vol-00/chap-00;
    // Nexus's file blob store instead derives the volume and chapter from the blob id.
    Path dir = find(blobId, PROPERTIES).or(() -> find(blobId, BYTES)).map(Path::getParent)
        .orElseGet(() -> content.resolve(Optional.ofNullable(blobId.getBlobCreatedRef())
            .map(BlobRef.DATE_TIME_FORMATTER::format)
            .orElse("vol-00/chap-00")));
    return dir.resolve(blobId.asUniqueString() + PROPERTIES);
  }

  /**
   * Each lookup walks the whole content folder and matches on file name, whereas Nexus's file blob
   * store computes a blob's folder from its id.
   */
  private Optional<Path> find(final BlobId blobId, final String suffix) {
    String fileName = blobId.asUniqueString() + suffix;
    return blobFiles().filter(path -> path.getFileName().toString().equals(fileName)).findFirst();
  }

  private Stream<Path> blobFiles() {
    if (!Files.isDirectory(content)) {
      return Stream.empty();
    }
    try (Stream<Path> files = Files.walk(content)) {
      return files.filter(Files::isRegularFile)
          .filter(path -> path.toString().endsWith(BYTES) || path.toString().endsWith(PROPERTIES))
          .toList()
          .stream();
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private String relative(final Path path) {
    return content.relativize(path).toString().replace('\\', '/');
  }

  private boolean within(final Path path, final OffsetDateTime start, final OffsetDateTime end) {
    try {
      Instant modified = Files.getLastModifiedTime(path).toInstant();
      return !modified.isBefore(start.toInstant()) && !modified.isAfter(end.toInstant());
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private BlobId blobId(final Path path) {
    String fileName = path.getFileName().toString();
    String id = fileName.substring(0, fileName.lastIndexOf('.'));
    return new BlobId(id, createdRef(path.getParent()));
  }

  private OffsetDateTime createdRef(final Path dir) {
    if (Objects.equals(dir, content)) {
      return null;
    }
    try {
      return LocalDateTime.parse(relative(dir), BlobRef.DATE_TIME_FORMATTER).atOffset(ZoneOffset.UTC);
    }
    catch (DateTimeParseException e) {
      return null;
    }
  }
}
