// Stand-in for the host's Cancelable.
package org.sonatype.nexus.scheduling;

public interface Cancelable
{
  void cancel();
}
