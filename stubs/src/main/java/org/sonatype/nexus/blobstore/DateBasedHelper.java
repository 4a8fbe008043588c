// Stand-in for the host's DateBasedHelper.
package org.sonatype.nexus.blobstore;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Path prefixes of blob store folders for a time range.
 */
public final class DateBasedHelper
{
  private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy/MM/dd");

  private DateBasedHelper() {
  }

  /**
   * One entry: the prefix for the whole range.
   */
  public static Map<String, DateInterval> generatePrefixes(
      final OffsetDateTime from,
      final OffsetDateTime to,
      final String prefix)
  {
    Map<String, DateInterval> prefixes = new LinkedHashMap<>();
    prefixes.put(prefix, new DateInterval(from, to));
    return prefixes;
  }

  /**
   * One yyyy/MM/dd entry per UTC day, each interval clipped to the range.
   */
  public static Map<String, DateInterval> generatePrefixes(final OffsetDateTime from, final OffsetDateTime to) {
    Map<String, DateInterval> prefixes = new LinkedHashMap<>();
    OffsetDateTime dayStart = from.withOffsetSameInstant(ZoneOffset.UTC).toLocalDate().atStartOfDay()
        .atOffset(ZoneOffset.UTC);
    while (!dayStart.isAfter(to)) {
      OffsetDateTime nextDay = dayStart.plusDays(1);
      OffsetDateTime start = dayStart.isBefore(from) ? from : dayStart;
      OffsetDateTime end = nextDay.isAfter(to) ? to : nextDay.minusNanos(1);
      prefixes.put(DAY.format(dayStart), new DateInterval(start, end));
      dayStart = nextDay;
    }
    return prefixes;
  }

  public static class DateInterval
  {
    private final OffsetDateTime start;

    private final OffsetDateTime end;

    public DateInterval(final OffsetDateTime start, final OffsetDateTime end) {
      this.start = start;
      this.end = end;
    }

    public OffsetDateTime getStart() {
      return start;
    }

    public OffsetDateTime getEnd() {
      return end;
    }
  }
}
