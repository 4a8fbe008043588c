// Stand-in for the host's NexusThreadFactory.
package org.sonatype.nexus.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names its threads prefix-n in the given thread group, with the given priority.
 */
public class NexusThreadFactory
    implements ThreadFactory
{
  private final AtomicInteger counter = new AtomicInteger();

  private final String namePrefix;

  private final ThreadGroup group;

  private final int priority;

  public NexusThreadFactory(final String namePrefix, final String groupName, final int priority) {
    this.namePrefix = namePrefix;
    this.group = new ThreadGroup(groupName);
    this.priority = priority;
  }

  @Override
  public Thread newThread(final Runnable runnable) {
    Thread thread = new Thread(group, runnable, namePrefix + "-" + counter.incrementAndGet());
    thread.setPriority(priority);
    thread.setDaemon(true);
    return thread;
  }
}
