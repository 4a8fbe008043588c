// Stand-in for the host's GlobalKeyValueStore.
package org.sonatype.nexus.kv;

import java.util.Optional;

public interface GlobalKeyValueStore
{
  Optional<String> getString(String key);

  void setString(String key, String value);

  Optional<Boolean> getBoolean(String key);

  void setBoolean(String key, boolean value);
}
