/*
 * States a reconcile plan or plan detail row moves through.
 */
package com.telralix.nexus.reconcile;

/**
 * Plan point state
 */
public enum PlanState
{
  PLAN,

  PLANNING,

  PLANNED,

  EXECUTE,

  EXECUTING,

  EXECUTED,

  CANCELLED,

  FAILED
}
