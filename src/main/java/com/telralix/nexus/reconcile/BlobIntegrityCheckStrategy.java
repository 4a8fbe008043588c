/*
 * Contract for blob checks: each implementation inspects one task context and returns a strategy
 * result.
 */
package com.telralix.nexus.reconcile;

import com.telralix.nexus.reconcile.strategy.StrategyResult;
import com.telralix.nexus.reconcile.task.TaskContext;

/**
 * Defines strategy for checking blob
 */
public interface BlobIntegrityCheckStrategy
{
  StrategyResult check(TaskContext taskContext);
}
