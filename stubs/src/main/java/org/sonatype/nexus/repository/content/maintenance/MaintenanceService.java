// Stand-in for the host's MaintenanceService.
package org.sonatype.nexus.repository.content.maintenance;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;

public interface MaintenanceService
{
  boolean deleteAsset(Repository repository, Asset asset);
}
