// Stand-in for the host's Schedule.
package org.sonatype.nexus.scheduling.schedule;

public abstract class Schedule
{
}
