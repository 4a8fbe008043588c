// Stand-in for the host's SystemPropertiesHelper.
package org.sonatype.nexus.common.property;

public final class SystemPropertiesHelper
{
  private SystemPropertiesHelper() {
  }

  public static int getInteger(final String key, final int defaultValue) {
    return Integer.getInteger(key, defaultValue);
  }

  public static boolean getBoolean(final String key, final boolean defaultValue) {
    String value = System.getProperty(key);
    return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
  }
}
