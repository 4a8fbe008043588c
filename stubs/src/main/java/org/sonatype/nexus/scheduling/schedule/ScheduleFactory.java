// Stand-in for the host's ScheduleFactory.
package org.sonatype.nexus.scheduling.schedule;

public class ScheduleFactory
{
  public Manual manual() {
    return new Manual();
  }
}
