/*
 * Mutable row for one reconcile plan: id, state, blob store, repository, start and creation times,
 * and a task configuration held as string pairs. Because it implements ContinuationAware, its id,
 * as a string, is the token for resuming paged browsing after this row.
 */
package com.telralix.nexus.reconcile.datastore;

import com.telralix.nexus.reconcile.PlanState;

import java.time.OffsetDateTime;
import java.util.Map;
import java.util.Objects;

import org.sonatype.nexus.common.entity.ContinuationAware;

public class ReconcilePlanData
    implements ContinuationAware
{
  private Integer id;

  private PlanState state;

  private String blobStore;

  private String repository;

  private OffsetDateTime started;

  private OffsetDateTime created;

  private Map<String, String> configuration;

  public Map<String, String> getConfiguration() {
    return configuration;
  }

  public void setConfiguration(final Map<String, String> configuration) {
    this.configuration = configuration;
  }

  public void setState(final PlanState state) {
    this.state = state;
  }

  public PlanState getState() {
    return state;
  }

  public Integer id() {
    return id;
  }

  public void setId(final Integer id) {
    this.id = id;
  }

  public String getBlobStore() {
    return blobStore;
  }

  public void setBlobStore(final String blobStore) {
    this.blobStore = blobStore;
  }

  public OffsetDateTime getStarted() {
    return started;
  }

  public void setStarted(final OffsetDateTime started) {
    this.started = started;
  }

  /**
   * Uses the same four fields as equals: id, repository, state and configuration. blobStore,
   * started and created are left out, so plans that differ only in those are equal and hash alike.
   */
  @Override
  public int hashCode() {
    return Objects.hash(id, repository, state, configuration);
  }

  @Override
  public String toString() {
    // blobStore and created do not appear in this text.
    return "ReconcilePlanData{" +
        "id=" + id +
        ", state='" + state + '\'' +
        ", started=" + started +
        ", repository=" + repository +
        ", configuration=" + configuration +
        '}';
  }

  /**
   * The id must be set first, because unboxing a null id throws NullPointerException. For id 42
   * the token is "42".
   */
  @Override
  public String nextContinuationToken() {
    return Integer.toString(id);
  }

  public String getRepository() {
    return repository;
  }

  public void setRepository(final String repository) {
    this.repository = repository;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ReconcilePlanData planData = (ReconcilePlanData) o;
    if (!Objects.equals(id, planData.id) || !Objects.equals(state, planData.state)
        || !Objects.equals(repository, planData.repository)
        || !Objects.equals(configuration, planData.configuration))
    {
      return false;
    }
    return true;
  }

  public OffsetDateTime getCreated() {
    return created;
  }

  public void setCreated(final OffsetDateTime created) {
    this.created = created;
  }
}
