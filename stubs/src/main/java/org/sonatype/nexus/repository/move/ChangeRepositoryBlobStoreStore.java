// Stand-in for the host's ChangeRepositoryBlobStoreStore.
package org.sonatype.nexus.repository.move;

import java.util.List;

public interface ChangeRepositoryBlobStoreStore
{
  List<ChangeRepositoryBlobStoreConfiguration> findByBlobStoreName(String blobStoreName);
}
