// Stand-in for the host's TaskRemovedException.
package org.sonatype.nexus.scheduling;

public class TaskRemovedException
    extends Exception
{
  public TaskRemovedException(final String message) {
    super(message);
  }
}
