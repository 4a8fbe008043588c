/*
 * Holds an immutable pair of a check Type and the Action to take, and compares by value.
 * noAction() gives the shared NONE/NONE result that isTypeNone recognises.
 */
package com.telralix.nexus.reconcile.strategy;

import com.google.common.base.Preconditions;
import com.telralix.nexus.reconcile.Action;
import com.telralix.nexus.reconcile.Type;

import java.util.Objects;

/**
 * Class that holds the result of execution of check of some {@link Type}
 */
public class StrategyResult {

  private final Type type;

  private final Action action;

  /**
   * checkNotNull throws NullPointerException on a null type or action, so neither getter can ever
   * return null.
   */
  public StrategyResult(final Type type, final Action action) {
    this.type = Preconditions.checkNotNull(type);
    this.action = Preconditions.checkNotNull(action);
  }

  public static StrategyResult noAction() {
    return new StrategyResult(Type.NONE, Action.NONE);
  }

  public Type getType() {
    return type;
  }

  public Action getAction() {
    return action;
  }

  /**
   * Looks only at the type, so a result with type NONE counts as none whatever its action is.
   */
  public boolean isTypeNone() {
    if (this.type == Type.NONE) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    StrategyResult that = (StrategyResult) o;
    return type == that.type && action == that.action;
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares, so equal results get equal hash codes.
    return Objects.hash(type, action);
  }
}
