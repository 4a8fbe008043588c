/*
 * Holds one page of plan view objects together with the token for fetching the next page. Equality
 * and hash code cover both the list and the token. Two collections are therefore equal only when
 * they hold equal items in the same order and the same token, and a null token equals only another
 * null.
 */
package com.telralix.nexus.reconcile.datastore;

import com.telralix.nexus.reconcile.datastore.rest.ReconcilePlanXO;

import java.util.List;
import java.util.Objects;

/**
 * Encapsulates a list of items with a continuation token
 */
public class ReconcilePlanCollection
{
  /**
   * The data
   */
  private List<ReconcilePlanXO> data;

  /**
   * The next continuation token
   */
  private String nextContinuationToken;

  public ReconcilePlanCollection(
      final List<ReconcilePlanXO> data,
      final String nextContinuationToken)
  {
    this.data = data;
    this.nextContinuationToken = nextContinuationToken;
  }

  public List<ReconcilePlanXO> getData() {
    return data;
  }

  public void setData(final List<ReconcilePlanXO> data) {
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
    ReconcilePlanCollection that = (ReconcilePlanCollection) o;
    // A null data list equals only another null list, not an empty one.
    if (!Objects.equals(data, that.data) || !Objects.equals(nextContinuationToken, that.nextContinuationToken)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    return Objects.hash(data, nextContinuationToken);
  }

  @Override
  public String toString() {
    return "ReconcilePlanCollection{" +
        "data=" + data +
        ", nextContinuationToken=" + nextContinuationToken +
        '}';
  }
}
