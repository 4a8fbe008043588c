// Stand-in for the host's Configuration.
package org.sonatype.nexus.repository.config;

import java.util.Map;

/**
 * A repository's configuration: attribute groups such as "storage" with their values.
 */
public class Configuration
{
  private final Map<String, Map<String, Object>> attributes;

  public Configuration(final Map<String, Map<String, Object>> attributes) {
    this.attributes = attributes;
  }

  public Map<String, Map<String, Object>> getAttributes() {
    return attributes;
  }
}
