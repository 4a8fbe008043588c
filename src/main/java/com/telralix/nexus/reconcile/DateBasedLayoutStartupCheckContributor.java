/*
 * Keeps the date based blob store layout on once it has been turned on, checked at startup in the
 * upgrade phase. doStart compares a flag in the global key-value store with the reconcile plan
 * property: a start with the property on records the flag, and a later start with the property off
 * stops the process.
 */
package com.telralix.nexus.reconcile;

import com.google.common.base.Preconditions;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.kv.GlobalKeyValueStore;
import org.springframework.beans.factory.annotation.Value;

/**
 * Contributes check that ensures that after the date based layout was enabled
 * it can't be disabled.
 */
@Named
@ManagedLifecycle(phase = ManagedLifecycle.Phase.UPGRADE)
@Singleton
public class DateBasedLayoutStartupCheckContributor
    extends StateGuardLifecycleSupport
{
  /**
   * Key of the persisted flag; this class only ever writes true to it.
   */
  static final String DATE_BASED_BLOBSTORE_LAYOUT_ENABLED = "nexus.blobstore.datebased.layout.enabled";

  private final GlobalKeyValueStore globalKeyValueStore;

  private final boolean isReconcilePlanEnabled;

  @Inject
  public DateBasedLayoutStartupCheckContributor(
      @Value("${nexus.reconcile.plan.enabled:false}") final boolean isReconcilePlanEnabled,

      final GlobalKeyValueStore globalKeyValueStore)
  {
    this.globalKeyValueStore = Preconditions.checkNotNull(globalKeyValueStore);
    this.isReconcilePlanEnabled = isReconcilePlanEnabled;
  }

  @Override
  protected void doStart() {
    // A missing key counts as never enabled, so a fresh install with the property off passes
    // untouched.
    boolean wasDateBasedLayoutEnabledPreviously = globalKeyValueStore
        .getBoolean(DATE_BASED_BLOBSTORE_LAYOUT_ENABLED).orElse(false);

    if (wasDateBasedLayoutEnabledPreviously) {
      if (!isReconcilePlanEnabled) {
        log.error("Date based layout was enabled previously and can't be disabled");
        System.exit(-1);
      }
    }
    else {
      if (isReconcilePlanEnabled) {
        globalKeyValueStore.setBoolean(DATE_BASED_BLOBSTORE_LAYOUT_ENABLED, true);
        log.info("Date based layout enabled");
      }
    }
  }
}
