// Example host: the repository manager, reading <data>/repositories.json.
package host.content;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.content.facet.ContentFacetStores;
import org.sonatype.nexus.repository.content.facet.ContentFacetSupport;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Each entry, such as {"name":"r1","format":"raw","blobStore":"default"}, is a repository whose
 * content id is its place in the file.
 */
@Component
public class HostRepositoryManager
    implements RepositoryManager
{
  private final List<Repository> repositories = new ArrayList<>();

  public HostRepositoryManager(
      @Value("${host.data:data}") final String dataDir,
      final HostAssetStore assetStore,
      final NodeAccess nodeAccess) throws IOException
  {
    Path file = Path.of(dataDir, "repositories.json");
    if (Files.exists(file)) {
      for (Map<?, ?> entry : new ObjectMapper().readValue(file.toFile(), Map[].class)) {
        String name = (String) entry.get("name");
        Configuration configuration =
            new Configuration(Map.of("storage", Map.of("blobStoreName", (Object) entry.get("blobStore"))));
        ContentFacetSupport facet = new ContentFacetSupport(nodeAccess.getId(), repositories.size(),
            new ContentFacetStores(assetStore, assetStore));
        repositories.add(new HostRepository(name, new Format((String) entry.get("format")), configuration, facet));
      }
    }
  }

  @Override
  public Repository get(final String name) {
    return repositories.stream().filter(repository -> repository.getName().equals(name)).findFirst().orElse(null);
  }

  @Override
  public Iterable<Repository> browse() {
    return List.copyOf(repositories);
  }

  Repository get(final int contentRepositoryId) {
    return repositories.get(contentRepositoryId);
  }

  private record HostRepository(String name, Format format, Configuration configuration, ContentFacetSupport content)
      implements Repository
  {
    @Override
    public String getName() {
      return name;
    }

    @Override
    public Format getFormat() {
      return format;
    }

    @Override
    public Configuration getConfiguration() {
      return configuration;
    }

    @Override
    public <T> T facet(final Class<T> type) {
      // Any facet type that the content facet is not an instance of fails here with
      // ClassCastException, whereas Nexus's Repository.facet throws MissingFacetException.
      return type.cast(content);
    }
  }
}
