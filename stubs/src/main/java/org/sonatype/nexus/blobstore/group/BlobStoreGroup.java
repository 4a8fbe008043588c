// Stand-in for the host's BlobStoreGroup.
package org.sonatype.nexus.blobstore.group;

import java.util.List;
import org.sonatype.nexus.blobstore.api.BlobStore;

public interface BlobStoreGroup
    extends BlobStore
{
  List<BlobStore> getMembers();
}
