// Stand-in for the host's TaskConfiguration.
package org.sonatype.nexus.scheduling;

import java.util.HashMap;
import java.util.Map;
import org.sonatype.nexus.logging.task.TaskLogInfo;

/**
 * A task's settings as a map of strings; the id, type id and name are entries too.
 */
public class TaskConfiguration
    implements TaskLogInfo
{
  private static final String ID = "id";

  private static final String TYPE_ID = "typeId";

  private static final String NAME = "name";

  private final Map<String, String> map = new HashMap<>();

  public String getId() {
    return getString(ID);
  }

  public void setId(final String id) {
    setString(ID, id);
  }

  public String getTypeId() {
    return getString(TYPE_ID);
  }

  public void setTypeId(final String typeId) {
    setString(TYPE_ID, typeId);
  }

  public String getName() {
    return getString(NAME);
  }

  public void setName(final String name) {
    setString(NAME, name);
  }

  @Override
  public String getTaskLogName() {
    return getTypeId() + "-" + getId();
  }

  public String getString(final String key) {
    return map.get(key);
  }

  public String getString(final String key, final String defaultValue) {
    return map.getOrDefault(key, defaultValue);
  }

  /**
   * A null value removes the key.
   */
  public void setString(final String key, final String value) {
    if (value == null) {
      map.remove(key);
    }
    else {
      map.put(key, value);
    }
  }

  public boolean getBoolean(final String key, final boolean defaultValue) {
    String value = map.get(key);
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }

  /**
   * A value that is not a number throws NumberFormatException.
   */
  public int getInteger(final String key, final int defaultValue) {
    String value = map.get(key);
    return value == null ? defaultValue : Integer.parseInt(value.trim());
  }

  public void setInteger(final String key, final int value) {
    map.put(key, Integer.toString(value));
  }

  /**
   * Copies every entry of the other configuration, its id and type id too.
   */
  public void apply(final TaskConfiguration other) {
    map.putAll(other.map);
  }

  public Map<String, String> asMap() {
    return new HashMap<>(map);
  }
}
