/*
 * Checks which result type and action the blob integrity strategy picks for blob states its worked
 * example leaves out, and checks the separate soft-delete strategy. Each test starts from a mocked
 * task context that hands out blob b1 in a blob store named "default", plus a repository whose
 * content facet wraps a mocked asset blob store. The check helper stubs whether the bytes exist
 * and which properties the blob has, then runs the strategy once. The record helper makes every
 * asset blob lookup return one record, so several cases can run in turn inside one test.
 */
package com.telralix.nexus.reconcile.strategy;

import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.Map;
import java.util.Optional;

import com.telralix.nexus.reconcile.Action;
import com.telralix.nexus.reconcile.Type;
import com.telralix.nexus.reconcile.task.TaskContext;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.blobstore.api.BlobAttributes;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobMetrics;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreConfiguration;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.AssetBlob;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.facet.ContentFacetStores;
import org.sonatype.nexus.repository.content.facet.ContentFacetSupport;
import org.sonatype.nexus.repository.content.store.AssetBlobStore;
import org.sonatype.nexus.repository.content.store.AssetStore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * The rows of the strategy's table that the worked example does not reach, and the separate
 * soft-delete check.
 */
class BlobIntegrityCheckStrategyTest
{
  /**
   * JUnit builds a new test instance for each test method, so these fields and every stub on them
   * start fresh in each test.
   */
  final BlobIntegrityCheckStrategy strategy = new BlobIntegrityCheckStrategy();

  final TaskContext context = mock(TaskContext.class);

  final BlobStore blobStore = mock(BlobStore.class);

  /**
   * The strategy reaches the asset records only through the repository's content facet, which
   * wraps this mock; record() stubs it.
   */
  final AssetBlobStore<?> assetBlobs = mock(AssetBlobStore.class);

  /**
   * The blob every case checks; record("b1", ...) points the record at this blob, and record("b2",
   * ...) points it at another one.
   */
  final BlobId blobId = new BlobId("b1");

  @BeforeEach
  void blob() {
    Repository repository = mock(Repository.class);
    // The facet is a real ContentFacetSupport around the mocked stores, so the strategy's lookups
    // land on the assetBlobs stubs.
    when(repository.facet(ContentFacet.class))
        .thenReturn(new ContentFacetSupport("node", 0, new ContentFacetStores(assetBlobs, mock(AssetStore.class))));
    // The store name "default" matches the store name in the blob refs that record() builds.
    when(blobStore.getBlobStoreConfiguration()).thenReturn(new BlobStoreConfiguration("default"));
    when(context.getBlobStore()).thenReturn(blobStore);
    when(context.getBlobId()).thenReturn(blobId);
    when(context.getRepository()).thenReturn(repository);
    // Path and repository name are given, but the lookups are stubbed with any(), so their values
    // never affect matching.
    when(context.getPath()).thenReturn("a.txt");
    when(context.getRepositoryName()).thenReturn("r1");
  }

  /**
   * A later when() replaces an earlier stub, so each call sets the bytes flag and properties for
   * this case alone.
   */
  StrategyResult check(final boolean bytes, final BlobAttributes attributes) {
    when(blobStore.bytesExists(blobId)).thenReturn(bytes);
    when(context.getBlobAttributes()).thenReturn(attributes);
    return strategy.check(context);
  }

  /**
   * Blob metrics carry the SHA-1 "sha" and size 1, so record(..., "sha") matches them and
   * record(..., "other") does not.
   */
  BlobAttributes softDeleted() {
    BlobAttributes attributes = new BlobAttributes(Path.of("b1.properties"), Map.of(), new BlobMetrics(null, "sha", 1));
    attributes.setDeleted(true);
    return attributes;
  }

  /**
   * The record's blob ref names node "node", store "default" and the given blob id, and it carries
   * the SHA-1 in its checksum map; the lookup by path and the lookup by ref both return it.
   */
  void record(final String blobId, final String sha1) {
    AssetBlob assetBlob = new AssetBlob(new BlobRef("node", "default", blobId, null), 1, "text/plain",
        Map.of("SHA1", sha1), OffsetDateTime.now(), null, null);
    when(assetBlobs.readAssetBlobByPathAndRepository(any(), any(), any())).thenReturn(Optional.of(assetBlob));
    when(assetBlobs.readAssetBlob(any())).thenReturn(Optional.of(assetBlob));
  }

  @Test
  void missingBytesAndPropertiesDeleteRecordsUnlessOnlyNotify() {
    assertEquals(new StrategyResult(Type.BLOB_DATA_MISSING, Action.DELETE_RECORDS), check(false, null));
    // isOnlyNotify is unstubbed on the first call, so the mock gives false; once it is true, the
    // same missing blob yields NOTIFY instead of DELETE_RECORDS.
    when(context.isOnlyNotify()).thenReturn(true);
    assertEquals(new StrategyResult(Type.BLOB_DATA_MISSING, Action.NOTIFY), check(false, null));
  }

  @Test
  void softDeletedBlobIsOnlyReportedUnlessItsRecordMatches() {
    // readAssetBlob stays unstubbed here, and Mockito's default answer for an Optional return is
    // empty, so no record is found either way.
    when(assetBlobs.readAssetBlobByPathAndRepository(any(), any(), any())).thenReturn(Optional.empty());
    assertEquals(new StrategyResult(Type.BLOB_SOFT_DELETED, Action.NOTIFY), check(true, softDeleted()));

    // Same blob id, but its checksum "other" differs from the properties' "sha"; the test expects
    // this mismatch to be reported as an invalid state.
    record("b1", "other");
    assertEquals(new StrategyResult(Type.INVALID_STATE_SOFT_DELETED, Action.NOTIFY), check(true, softDeleted()));

    // A record pointing at blob b2 with checksum "sha" is expected to lead to no action.
    record("b2", "sha");
    assertEquals(StrategyResult.noAction(), check(true, softDeleted()));
  }

  @Test
  void softDeleteCheckLeavesABlobWithoutPropertiesAlone() {
    record("b1", "sha");
    // bytesExists is left unstubbed and so reads false, and there are no properties; the
    // soft-delete strategy is expected to do nothing.
    when(context.getBlobAttributes()).thenReturn(null);
    assertEquals(StrategyResult.noAction(), new BlobDeletedCheckStrategy().check(context));
  }
}
