// Stand-in for the host's LifecycleSupport.
package org.sonatype.goodies.lifecycle;

import org.sonatype.goodies.common.ComponentSupport;

/**
 * Starts at most once and stops only when started.
 */
public abstract class LifecycleSupport
    extends ComponentSupport
    implements Lifecycle
{
  private boolean started;

  @Override
  public synchronized void start() throws Exception {
    if (!started) {
      doStart();
      started = true;
    }
  }

  @Override
  public synchronized void stop() throws Exception {
    if (started) {
      doStop();
      started = false;
    }
  }

  protected void doStart() throws Exception {
  }

  protected void doStop() throws Exception {
  }
}
