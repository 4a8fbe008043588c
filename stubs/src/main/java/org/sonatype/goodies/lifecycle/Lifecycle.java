// Stand-in for the host's Lifecycle.
package org.sonatype.goodies.lifecycle;

public interface Lifecycle
{
  void start() throws Exception;

  void stop() throws Exception;
}
