// Example host: the raw format's store manager and restore strategy.
package host.content;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Optional;
import java.util.Properties;

import javax.inject.Named;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.restore.RestoreBlobStrategy;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.store.AssetBlobDAO;
import org.sonatype.nexus.repository.content.store.AssetBlobStore;
import org.sonatype.nexus.repository.content.store.FormatStoreManager;

/**
 * Restoring adds the asset record that the blob's properties describe.
 */
@Named("raw")
public class RawFormat
    extends ComponentSupport
    implements FormatStoreManager, RestoreBlobStrategy
{
  private final HostAssetStore assetStore;

  public RawFormat(final HostAssetStore assetStore) {
    this.assetStore = assetStore;
  }

  @Override
  public AssetBlobStore<AssetBlobDAO> assetBlobStore(final String storeName) {
    // The store name is ignored, and the one JSON-backed store is returned for every name, whereas
    // Nexus's FormatStoreManager gives the asset blob store of the named data store.
    return assetStore;
  }

  @Override
  public void restore(final Properties properties, final Blob blob, final BlobStore blobStore, final boolean isDryRun) {
    AssetRecord record = new AssetRecord();
    record.repository = properties.getProperty("@" + BlobStore.REPO_NAME_HEADER);
    record.path = properties.getProperty("@" + BlobStore.BLOB_NAME_HEADER);
    record.blobStore = blobStore.getBlobStoreConfiguration().getName();
    record.blobId = blob.getId().asUniqueString();
    record.blobCreated = Optional.ofNullable(blob.getId().getBlobCreatedRef())
        .orElseGet(() -> OffsetDateTime.ofInstant(
            Instant.ofEpochMilli(Long.parseLong(properties.getProperty("creationTime"))), ZoneOffset.UTC))
        .toString();
    record.sha1 = properties.getProperty("sha1");
    record.size = Long.parseLong(properties.getProperty("size"));
    record.contentType = properties.getProperty("@" + BlobStore.CONTENT_TYPE_HEADER);
    record.createdBy = properties.getProperty("@" + BlobStore.CREATED_BY_HEADER);
    record.createdByIp = properties.getProperty("@" + BlobStore.CREATED_BY_IP_HEADER);
    if (isDryRun) {
      log.info("Would restore asset {} of {}", record.path, record.repository);
    }
    else {
      assetStore.put(record);
    }
  }

  @Override
  public void after(final boolean updateAssets, final Repository repository) {
    log.debug("Restore of {} done", repository.getName());
  }
}
