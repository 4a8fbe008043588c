package com.telralix.nexus.reconcile.task;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Singleton;

import org.springframework.stereotype.Component;

/**
 * Singleton bean holding a task cancellation flag.
 */
@ConditionalOnEdition(pro = true, community = true)
@Component
@Singleton
public class CancellationToken
{
  // volatile so the flag is visible across threads
  private volatile boolean cancelRequested = false;

  public boolean isCancelRequested() {
    return cancelRequested;
  }

  /**
   * As a singleton, one request is seen by every holder of this bean.
   */
  public void requestCancellation() {
    cancelRequested = true;
  }

  /**
   * Nothing else clears the flag, so a request stays in effect until this is called.
   */
  public void resetCancellation() {
    cancelRequested = false;
  }
}
