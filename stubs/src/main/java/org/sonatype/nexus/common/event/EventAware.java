// Stand-in for the host's EventAware.
package org.sonatype.nexus.common.event;

/**
 * Marks a component whose Subscribe methods the host registers on the event manager.
 */
public interface EventAware
{
}
