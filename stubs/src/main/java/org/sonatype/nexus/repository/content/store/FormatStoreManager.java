// Stand-in for the host's FormatStoreManager.
package org.sonatype.nexus.repository.content.store;

public interface FormatStoreManager
{
  AssetBlobStore<AssetBlobDAO> assetBlobStore(String storeName);
}
