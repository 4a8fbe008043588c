/*
 * Validates reconciliation plan input against the installed blob stores and repositories. Either
 * check throws ValidationErrorsException at the first name that fails and logs it at warn level
 * first. The bean is created lazily, on first use.
 */
package com.telralix.nexus.reconcile.task;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.rest.ValidationErrorsException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@ConditionalOnEdition(pro = true, community = true)
@Lazy
@Component
public class ReconcilePlanUtils extends ComponentSupport {

  private final BlobStoreManager blobStoreManager;

  private final RepositoryManager repositoryManager;

  @Autowired
  public ReconcilePlanUtils(
      final BlobStoreManager blobStoreManager,
      final RepositoryManager repositoryManager)
  {
    this.blobStoreManager = blobStoreManager;
    this.repositoryManager = repositoryManager;
  }

  /**
   * Checks if the specified blob stores exist.
   *
   * @param blobStores the list of blob store names to check
   */
  public void checkBlobStoreExists(final List<String> blobStores)
  {
    // Collects the names of every configured blob store once, so each requested name is checked
    // against this list.
    List<String> existingBlobStores = StreamSupport.stream(blobStoreManager.browse().spliterator(), false)
        .map(blobStore -> blobStore.getBlobStoreConfiguration().getName())
        .toList();

    // Only the first missing name is reported; an empty request list passes without error.
    blobStores.stream()
        .filter(blobStore -> !existingBlobStores.contains(blobStore))
        .findFirst()
        .ifPresent(blobStore -> {
          String errorMes = String.format("Blob store %s does not found", blobStore);
          log.warn(errorMes);
          throw new ValidationErrorsException(errorMes);
        });
  }

  /**
   * Validates that the specified repositories contain one of the specified blob store.
   *
   * @param repositoryNames the list of repository names to validate
   * @param blobStoreName   the list of blob store names to compare
   */
  public void validateRepoContainsBlobStore(final List<String> repositoryNames, final List<String> blobStoreName)
  {
    // When either list is missing or empty there is nothing to cross-check, so every repository is
    // accepted.
    if ((repositoryNames == null || repositoryNames.isEmpty())
        || (blobStoreName == null || blobStoreName.isEmpty())) {
      return;
    }

    // Stops at the first repository that does not exist or whose storage blob store is not in the
    // list. For example, repositories [r1] and stores [s1] fail when r1 is stored in s2.
    repositoryNames.forEach(repositoryName -> {
      Repository repository = repositoryManager.get(repositoryName);
      if (repository == null) {
        String errorMes = String.format("Repository %s does not found", repositoryName);
        log.warn(errorMes);
        throw new ValidationErrorsException(errorMes);
      }
      var attributes = repository.getConfiguration().getAttributes();
      Object internalMap = attributes.get("storage");
      // Reads the blob store name from the repository's "storage" attribute map, where the
      // repository's configuration keeps it.
      String blobStoreNameFromRepo = ((Map<String, Object>) internalMap).get("blobStoreName").toString();
      if (blobStoreNameFromRepo == null || !blobStoreName.contains(blobStoreNameFromRepo)) {
        String errorMes = String.format("Repository %s does not contain any blob store from %s", repositoryName,
            blobStoreName);
        log.warn(errorMes);
        throw new ValidationErrorsException(errorMes);
      }
    });
  }
}
