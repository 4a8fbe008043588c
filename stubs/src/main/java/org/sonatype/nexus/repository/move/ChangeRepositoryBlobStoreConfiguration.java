// Stand-in for the host's ChangeRepositoryBlobStoreConfiguration.
package org.sonatype.nexus.repository.move;

/**
 * A recorded move of a repository to another blob store.
 */
public class ChangeRepositoryBlobStoreConfiguration
{
}
