// Stand-in for the host's AssetBlobDAO.
package org.sonatype.nexus.repository.content.store;

import org.sonatype.nexus.datastore.api.DataAccess;

public interface AssetBlobDAO
    extends DataAccess
{
}
