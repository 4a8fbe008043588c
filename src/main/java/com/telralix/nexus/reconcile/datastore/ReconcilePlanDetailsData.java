/*
 * Holds one reconcile plan-detail row as a mutable bean: a blob id, its path and date folder, the
 * finding type, the action that repairs it and that action's state, plus a map of string
 * properties. Rows are paged by their id, which nextContinuationToken turns into a decimal string.
 * Equality and hashing use the same six fields, so two rows that differ only in repository, path,
 * date, properties or the copied-blob flag count as equal.
 */
package com.telralix.nexus.reconcile.datastore;

import com.telralix.nexus.reconcile.Action;
import com.telralix.nexus.reconcile.PlanState;
import com.telralix.nexus.reconcile.Type;

import java.time.OffsetDateTime;
import java.util.Map;
import java.util.Objects;

import org.sonatype.nexus.common.entity.ContinuationAware;

/**
 * Mutable plan-detail row: one finding for one blob, with the action that repairs it. The
 * repository is read from the detail's plan.
 */
public class ReconcilePlanDetailsData
    implements ContinuationAware
{
  private Integer id;

  private Integer planId;

  private String blobId;

  private String repository;

  private OffsetDateTime datePathRef;

  private String path;

  private Action action;

  private PlanState state;

  private Type type;

  private Map<String, String> properties;

  private boolean attributesFromCopiedBlob;

  public Integer getId() {
    return id;
  }

  public void setId(final Integer id) {
    this.id = id;
  }

  public Integer getPlanId() {
    return planId;
  }

  public void setPlanId(final Integer planId) {
    this.planId = planId;
  }

  public String getBlobId() {
    return blobId;
  }

  public void setBlobId(final String blobId) {
    this.blobId = blobId;
  }

  public String getRepository() {
    return repository;
  }

  public void setRepository(final String repository) {
    this.repository = repository;
  }

  public OffsetDateTime getDatePathRef() {
    return datePathRef;
  }

  public void setDatePathRef(final OffsetDateTime datePathRef) {
    this.datePathRef = datePathRef;
  }

  public String getPath() {
    return path;
  }

  public void setPath(final String path) {
    this.path = path;
  }

  public Action getAction() {
    return action;
  }

  public void setAction(final Action action) {
    this.action = action;
  }

  public PlanState getState() {
    return state;
  }

  public void setState(final PlanState state) {
    this.state = state;
  }

  public Type getType() {
    return type;
  }

  public void setType(final Type type) {
    this.type = type;
  }

  public Map<String, String> getProperties() {
    return properties;
  }

  public void setProperties(final Map<String, String> properties) {
    this.properties = properties;
  }

  public void setAttributesFromCopiedBlob(final boolean attributesFromCopiedBlob) {
    this.attributesFromCopiedBlob = attributesFromCopiedBlob;
  }

  @Override
  public String nextContinuationToken() {
    // Needs a stored row, because the Integer id unboxes to int and a row whose id was never set
    // throws NullPointerException. For example, id 42 gives the token "42".
    return Integer.toString(id);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields that equals compares, which keeps the two consistent. A row whose
    // state or action changes gets a new hash, so it should not be changed while it sits in a hash
    // set or serves as a map key.
    return Objects.hash(id, planId, blobId, state, action, type);
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    // Uses getClass rather than instanceof, so an instance of a subclass never equals an instance
    // of this class.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ReconcilePlanDetailsData that = (ReconcilePlanDetailsData) o;
    // The enums are compared with == because each constant is a single instance. The boxed
    // Integers go through Objects.equals, which handles nulls and does not depend on boxed
    // identity.
    return Objects.equals(id, that.id) && Objects.equals(planId, that.planId)
        && Objects.equals(blobId, that.blobId) && state == that.state && action == that.action
        && type == that.type;
  }

  @Override
  public String toString() {
    return "ReconcilePlanDetailsData{" +
        "id=" + id +
        ", planId=" + planId +
        ", blobId='" + blobId + '\'' +
        ", repository=" + repository +
        ", datePathRef=" + datePathRef +
        ", path='" + path + '\'' +
        ", action=" + action +
        ", state=" + state +
        ", type=" + type +
        ", properties=" + properties +
        ", attributesFromCopiedBlob=" + attributesFromCopiedBlob +
        '}';
  }
}
