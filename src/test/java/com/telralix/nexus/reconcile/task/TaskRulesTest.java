/*
 * Checks three rules of the reconcile tasks: the time window a task derives from its
 * configuration, the planning descriptor's handling of the default duration, and the check that
 * repositories use one of the named blob stores. A small task subclass takes configuration
 * key-value pairs and exposes the window's length and bounds. The validation test looks up a
 * repository's blob store through its storage configuration and compares the exception messages
 * word for word.
 */
package com.telralix.nexus.reconcile.task;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.rest.ValidationErrorsException;
import org.sonatype.nexus.scheduling.TaskConfiguration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * The time window of the reconcile tasks, the planning descriptor's default and the input checks.
 */
class TaskRulesTest
{
  /**
   * Has only what the window tests need: the support class's constructor with mocked services, and
   * an execute that is never called.
   */
  static class Window
      extends ReconcileTaskSupport
  {
    /**
     * Entries are read as key, value pairs; they must come in pairs, or entries[i + 1] runs past
     * the end of the array.
     */
    Window(final String... entries) {
      super(mock(NodeAccess.class), mock(RepositoryManager.class), List.of(), mock(BlobStoreManager.class));
      for (int i = 0; i < entries.length; i += 2) {
        getConfiguration().setString(entries[i], entries[i + 1]);
      }
    }

    /**
     * The window's length is its end minus its start, so a duration-based window of 30 minutes
     * gives Duration.ofMinutes(30).
     */
    Duration length() {
      return Duration.between(getFrom(), getTo());
    }

    @Override
    protected Object execute() {
      return null;
    }
  }

  @Test
  void durationFallsBackToThirtyMinutesWhenNoPartIsPositive() {
    assertEquals(Duration.ofMinutes(30), new Window().length());
    // "soon" is not a number and zero hours is not positive, so no part counts and the 30-minute
    // default applies.
    assertEquals(Duration.ofMinutes(30), new Window("sinceMinutes", "soon", "sinceHours", "0").length());
  }

  @Test
  void durationSumsDaysHoursAndMinutes() {
    // 1 day, 2 hours and 3 minutes add up to a window of 26 hours 3 minutes, or 1563 minutes.
    assertEquals(Duration.ofDays(1).plusHours(2).plusMinutes(3),
        new Window("sinceDays", "1", "sinceHours", "2", "sinceMinutes", "3").length());
  }

  @Test
  void dateRangeCoversBothDaysWhole() {
    // Dates are month first: 12/01/2026 is 1 December 2026 and 12/02/2026 is 2 December 2026.
    Window window = new Window("taskScope", "dates", "reconcileStartDate", "12/01/2026", "reconcileEndDate", "12/02/2026");
    assertEquals(OffsetDateTime.parse("2026-12-01T00:00Z"), window.getFrom());
    // The end date is stretched to its last nanosecond, so the whole of 2 December falls inside
    // the window.
    assertEquals(OffsetDateTime.parse("2026-12-02T23:59:59.999999999Z"), window.getTo());
  }

  @Test
  void descriptorFillsTheDefaultDurationOnlyWhenNoneIsGiven() {
    PlanReconciliationTaskDescriptor descriptor = new PlanReconciliationTaskDescriptor();
    TaskConfiguration hours = new TaskConfiguration();
    hours.setString("sinceHours", "2");
    // An explicit hour count is given, so the descriptor leaves sinceMinutes unset.
    descriptor.completeConfiguration(hours);
    assertNull(hours.getString("sinceMinutes"));

    // A dates scope takes its window from the start and end dates, so again no minutes default is
    // filled in.
    TaskConfiguration dates = new TaskConfiguration();
    dates.setString("taskScope", "dates");
    descriptor.completeConfiguration(dates);
    assertNull(dates.getString("sinceMinutes"));
  }

  @Test
  void repositoriesMustUseOneOfTheGivenBlobStores() {
    RepositoryManager repositories = mock(RepositoryManager.class);
    Repository repository = mock(Repository.class);
    // The repository's blob store is read from its storage attributes, under blobStoreName.
    when(repository.getConfiguration()).thenReturn(new Configuration(Map.of("storage", Map.of("blobStoreName", "default"))));
    when(repositories.get("r1")).thenReturn(repository);
    ReconcilePlanUtils utils = new ReconcilePlanUtils(mock(BlobStoreManager.class), repositories);

    // r1 uses "default", which is in the list, so no exception is thrown.
    utils.validateRepoContainsBlobStore(List.of("r1"), List.of("default"));
    // With an empty store list, even an unknown repository passes.
    utils.validateRepoContainsBlobStore(List.of("unknown"), List.of());
    // The message names the repository and prints the list of required stores.
    assertEquals("Repository r1 does not contain any blob store from [s3]", assertThrows(ValidationErrorsException.class,
        () -> utils.validateRepoContainsBlobStore(List.of("r1"), List.of("s3"))).getMessage());
    // An unknown repository fails only when stores are listed; the message text stays exactly as
    // the validator builds it.
    assertEquals("Repository unknown does not found", assertThrows(ValidationErrorsException.class,
        () -> utils.validateRepoContainsBlobStore(List.of("unknown"), List.of("default"))).getMessage());
  }
}
