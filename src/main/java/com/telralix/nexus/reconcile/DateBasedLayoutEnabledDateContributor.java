/*
 * Records the moment the date based blob store layout became active, once, and reads it back.
 * During the upgrade lifecycle phase, doStart writes the current UTC time to the global key-value
 * store only when the key holds no value, so later restarts keep the first timestamp.
 * getDateBasedLayoutEnabledDate reads the same key and parses it with the same formatter, so the
 * writer and the reader must keep sharing nexusFormat.
 */
package com.telralix.nexus.reconcile;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.kv.GlobalKeyValueStore;
import org.springframework.stereotype.Component;

/**
 * Determines when the date based layout feature was enabled in the upgrade.
 */
@Singleton
@ManagedLifecycle(phase = ManagedLifecycle.Phase.UPGRADE)
@Component
@ConditionalOnEdition(pro = true, community = true)
public class DateBasedLayoutEnabledDateContributor
    extends StateGuardLifecycleSupport
{
  static final String DATE_BASED_BLOBSTORE_LAYOUT_ENABLED_DATE = "nexus.blobstore.datebased.layout.enabled.date";

  /**
   * The offset field (XXX) lets the stored text parse back into an OffsetDateTime. Fixing the zone
   * to UTC is what lets a bare Instant be formatted at all.
   */
  private static final DateTimeFormatter nexusFormat = DateTimeFormatter
      .ofPattern("yyyy-MM-dd HH:mm:ss XXX")
      .withZone(ZoneOffset.UTC);

  private final GlobalKeyValueStore globalKeyValueStore;

  @Inject
  public DateBasedLayoutEnabledDateContributor(final GlobalKeyValueStore globalKeyValueStore) {
    this.globalKeyValueStore = Preconditions.checkNotNull(globalKeyValueStore);
  }

  @Override
  protected void doStart() {
    String dateBasedLayoutEnabledDate = globalKeyValueStore
        .getString(DATE_BASED_BLOBSTORE_LAYOUT_ENABLED_DATE)
        .orElse(null);
    // An existing value is never overwritten, even one that later fails to parse.
    if (dateBasedLayoutEnabledDate == null) {
      globalKeyValueStore.setString(DATE_BASED_BLOBSTORE_LAYOUT_ENABLED_DATE,
          nexusFormat.format(Instant.now()));
    }
  }

  public OffsetDateTime getDateBasedLayoutEnabledDate() {
    String dateBasedLayoutEnabledDate = globalKeyValueStore
        .getString(DATE_BASED_BLOBSTORE_LAYOUT_ENABLED_DATE)
        .orElse(null);
    // A missing key and an unparseable value both give null; a parse failure is logged, not
    // thrown.
    if (dateBasedLayoutEnabledDate != null) {
      try {
        return OffsetDateTime.parse(dateBasedLayoutEnabledDate, nexusFormat);
      }
      catch (Exception e) {
        log.error("Unable to parse date: {}", dateBasedLayoutEnabledDate, e);
      }
    }
    return null;
  }
}
