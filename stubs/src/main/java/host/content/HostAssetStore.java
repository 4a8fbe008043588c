// Example host: the asset records of every repository, kept in <data>/assets.json.
package host.content;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import host.datastore.ContinuationList;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.AssetBlob;
import org.sonatype.nexus.repository.content.AssetReconcileData;
import org.sonatype.nexus.repository.content.maintenance.MaintenanceService;
import org.sonatype.nexus.repository.content.store.AssetBlobDAO;
import org.sonatype.nexus.repository.content.store.AssetBlobStore;
import org.sonatype.nexus.repository.content.store.AssetStore;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Serves the content stores and the maintenance service; the file is rewritten on each change.
 */
@Component
public class HostAssetStore
    implements AssetBlobStore<AssetBlobDAO>, AssetStore, MaintenanceService
{
  private final ObjectMapper mapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

  private final Path file;

  private final NodeAccess nodeAccess;

  private final ObjectProvider<HostRepositoryManager> repositoryManager;

  private final List<AssetRecord> records = new ArrayList<>();

  public HostAssetStore(
      @Value("${host.data:data}") final String dataDir,
      final NodeAccess nodeAccess,
      final ObjectProvider<HostRepositoryManager> repositoryManager) throws IOException
  {
    this.file = Path.of(dataDir, "assets.json");
    this.nodeAccess = nodeAccess;
    this.repositoryManager = repositoryManager;
    if (Files.exists(file)) {
      records.addAll(Arrays.asList(mapper.readValue(file.toFile(), AssetRecord[].class)));
    }
  }

  @Override
  public Optional<AssetBlob> readAssetBlob(final BlobRef blobRef) {
    return first(pointsAt(blobRef)).map(this::assetBlob);
  }

  @Override
  public Optional<AssetBlob> readAssetBlobByPathAndRepository(
      final BlobRef blobRef,
      final String path,
      final String repositoryName)
  {
    return first(at(repositoryName, path)).map(this::assetBlob);
  }

  @Override
  public int countAssetBlobsWithinDuration(final OffsetDateTime from, final OffsetDateTime to) {
    return (int) snapshot().stream().filter(createdWithin(from, to)).count();
  }

  /**
   * The token is the number of records passed before the page.
   */
  @Override
  public Continuation<AssetReconcileData> browseAssetBlobsWithinDuration(
      final int limit,
      final OffsetDateTime from,
      final OffsetDateTime to,
      final String continuationToken)
  {
    List<AssetRecord> all = snapshot();
    int start = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
    List<AssetReconcileData> page = new ArrayList<>();
    int next = start;
    for (; next < all.size() && page.size() < limit; next++) {
      if (createdWithin(from, to).test(all.get(next))) {
        page.add(reconcileData(all.get(next)));
      }
    }
    return new ContinuationList<>(page, page.isEmpty() ? null : Integer.toString(next));
  }

  @Override
  public Collection<AssetReconcileData> browseAssetBlobsByBlobRefs(final List<BlobRef> blobRefs) {
    return snapshot().stream()
        .filter(record -> blobRefs.stream().anyMatch(blobRef -> pointsAt(blobRef).test(record)))
        .map(this::reconcileData)
        .toList();
  }

  @Override
  public boolean assetRecordsExist(final BlobRef blobRef, final String path, final String repositoryName) {
    return first(at(repositoryName, path).and(pointsAt(blobRef))).isPresent();
  }

  @Override
  public Optional<Asset> readPath(final int repositoryId, final String path) {
    // An id outside the repository list throws IndexOutOfBoundsException here, whereas Nexus's
    // AssetStore looks the id up in its table and would give an empty result.
    String repositoryName = repositoryManager.getObject().get(repositoryId).getName();
    return first(at(repositoryName, path))
        .map(record -> new Asset(record.path, record.lastDownloaded == null ? null : time(record.lastDownloaded)));
  }

  @Override
  public synchronized boolean deleteAsset(final Repository repository, final Asset asset) {
    boolean removed = records.removeIf(at(repository.getName(), asset.path()));
    save();
    return removed;
  }

  /**
   * Adds the record, replacing one at the same repository and path.
   */
  public synchronized void put(final AssetRecord record) {
    records.removeIf(at(record.repository, record.path));
    records.add(record);
    save();
  }

  private synchronized List<AssetRecord> snapshot() {
    return List.copyOf(records);
  }

  private Optional<AssetRecord> first(final Predicate<AssetRecord> filter) {
    return snapshot().stream().filter(filter).findFirst();
  }

  private void save() {
    try {
      Files.createDirectories(file.getParent());
      mapper.writeValue(file.toFile(), records);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static Predicate<AssetRecord> pointsAt(final BlobRef blobRef) {
    return record -> blobRef.getStore().equals(record.blobStore)
        && blobRef.getBlobId().asUniqueString().equals(record.blobId);
  }

  private static Predicate<AssetRecord> at(final String repositoryName, final String path) {
    return record -> record.repository.equals(repositoryName) && record.path.equals(path);
  }

  private static Predicate<AssetRecord> createdWithin(final OffsetDateTime from, final OffsetDateTime to) {
    return record -> !time(record.blobCreated).isBefore(from) && !time(record.blobCreated).isAfter(to);
  }

  private static OffsetDateTime time(final String text) {
    return OffsetDateTime.parse(text);
  }

  private BlobRef blobRef(final AssetRecord record) {
    return new BlobRef(nodeAccess.getId(), record.blobStore, record.blobId, time(record.blobCreated));
  }

  private AssetBlob assetBlob(final AssetRecord record) {
    return new AssetBlob(blobRef(record), record.size, record.contentType,
        record.sha1 == null ? Map.of() : Map.of(HashAlgorithm.SHA1.name(), record.sha1), time(record.blobCreated),
        record.createdBy, record.createdByIp);
  }

  private AssetReconcileData reconcileData(final AssetRecord record) {
    return new AssetReconcileData(record.repository, record.path, blobRef(record));
  }
}
