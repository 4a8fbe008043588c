/*
 * Holds one page of reconcile plan details together with the token for requesting the next page.
 * Both fields are set by the constructor, can be replaced through setters and take part in
 * value-based equality.
 */
package com.telralix.nexus.reconcile.datastore;

import com.telralix.nexus.reconcile.datastore.rest.ReconcilePlanDetailsXO;

import java.util.List;
import java.util.Objects;

/**
 * Data structure for returning Reconcile Plan details in paginated format.
 */
public class ReconcilePlanDetailsCollection
{
  private List<ReconcilePlanDetailsXO> data;

  /**
   * Token for requesting the following page; stored exactly as given, including null.
   */
  private String nextContinuationToken;

  public ReconcilePlanDetailsCollection(final List<ReconcilePlanDetailsXO> data, final String nextContinuationToken) {
    this.data = data;
    this.nextContinuationToken = nextContinuationToken;
  }

  public List<ReconcilePlanDetailsXO> getData() {
    return data;
  }

  public void setData(final List<ReconcilePlanDetailsXO> data) {
    this.data = data;
  }

  public String getNextContinuationToken() {
    return nextContinuationToken;
  }

  public void setNextContinuationToken(final String nextContinuationToken) {
    this.nextContinuationToken = nextContinuationToken;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final ReconcilePlanDetailsCollection that = (ReconcilePlanDetailsCollection) o;
    // Equality needs the same concrete class plus equal data and token; Objects.equals makes both
    // comparisons null-safe, and List equality compares the elements in order.
    return Objects.equals(data, that.data) && Objects.equals(nextContinuationToken, that.nextContinuationToken);
  }

  @Override
  public int hashCode() {
    // Built from the same two fields as equals, so equal collections hash alike.
    return Objects.hash(data, nextContinuationToken);
  }

  @Override
  public String toString() {
    return "ReconcilePlanDetailsCollection{" +
        "data=" + data +
        ", nextContinuationToken=" + nextContinuationToken +
        '}';
  }
}
