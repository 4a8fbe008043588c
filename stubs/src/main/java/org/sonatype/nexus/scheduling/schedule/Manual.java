// Stand-in for the host's Manual.
package org.sonatype.nexus.scheduling.schedule;

/**
 * Runs only when asked to.
 */
public class Manual
    extends Schedule
{
}
