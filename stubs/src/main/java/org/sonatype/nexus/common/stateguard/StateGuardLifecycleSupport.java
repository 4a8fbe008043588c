// Stand-in for the host's StateGuardLifecycleSupport.
package org.sonatype.nexus.common.stateguard;

import org.sonatype.goodies.lifecycle.LifecycleSupport;

public abstract class StateGuardLifecycleSupport
    extends LifecycleSupport
{
}
