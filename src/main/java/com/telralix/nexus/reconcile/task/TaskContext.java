/*
 * Holds everything gathered about one blob during reconciliation: its store, id, blob, attributes,
 * properties, owning repository, path and notify-only flag. Store and id are fixed and must not be
 * null. The other parts are set after construction through with* methods that return this, or null
 * when given a null value. Callers can test that null return to detect a missing part, as
 * buildContextFromBlobStore does for attributes.
 */
package com.telralix.nexus.reconcile.task;

import com.google.common.base.Preconditions;

import java.util.Properties;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobAttributes;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.repository.Repository;

/**
 * Holds the data gathered for reconciling a single blob.
 */
public class TaskContext {

  /**
   * Set only by the three-argument constructor; the two-argument one sets it to false.
   */
  private final boolean attributesFromCopiedBlob;

  private final BlobStore blobStore;

  private final BlobId blobId;

  private Blob blob;

  private BlobAttributes blobAttributes;

  private Properties properties;

  private Repository repository;

  private String path;

  private boolean onlyNotify;

  TaskContext(final BlobStore blobStore, final BlobId blobId) {
    this(blobStore, blobId, false);
  }

  TaskContext(final BlobStore blobStore, final BlobId blobId, final boolean attributesFromCopiedBlob) {
    this.blobStore = Preconditions.checkNotNull(blobStore);
    this.blobId = Preconditions.checkNotNull(blobId);
    this.attributesFromCopiedBlob = attributesFromCopiedBlob;
  }

  /**
   * A null argument leaves the current value unchanged, and the null return tells the caller the
   * part was missing.
   */
  TaskContext withBlob(final Blob blob) {
    if (blob != null) {
      this.blob = blob;
    } else {
      return null;
    }
    return this;
  }

  TaskContext withBlobAttributes(final BlobAttributes blobAttributes) {
    if (blobAttributes != null) {
      this.blobAttributes = blobAttributes;
    } else {
      return null;
    }
    return this;
  }

  TaskContext withPath(final String path) {
    if (path != null) {
      this.path = path;
    } else {
      return null;
    }
    return this;
  }

  /**
   * Unlike the other setters it takes a primitive, so it always stores the value and returns this.
   */
  TaskContext withOnlyNotify(final boolean onlyNotify) {
    this.onlyNotify = onlyNotify;
    return this;
  }

  TaskContext withProperties(final Properties properties) {
    if (properties != null) {
      this.properties = properties;
    } else {
      return null;
    }
    return this;
  }

  TaskContext withRepository(final Repository repository) {
    if (repository != null) {
      this.repository = repository;
    } else {
      return null;
    }
    return this;
  }

  public BlobStore getBlobStore() {
    return blobStore;
  }

  public BlobId getBlobId() {
    return blobId;
  }

  public Blob getBlob() {
    return blob;
  }

  public BlobAttributes getBlobAttributes() {
    return blobAttributes;
  }

  public Properties getProperties() {
    return properties;
  }

  /**
   * Returns null when no repository has been set, for example when neither the blob's properties
   * nor the database map named one.
   */
  public String getRepositoryName() {
    if (repository != null) {
      return repository.getName();
    }

    return null;
  }

  public Repository getRepository() {
    return repository;
  }

  public String getPath() {
    return path;
  }

  public boolean isAttributesFromCopiedBlob() {
    return attributesFromCopiedBlob;
  }

  public boolean isOnlyNotify() {
    return onlyNotify;
  }
}
