// Stand-in for the host's Strings2.
package org.sonatype.nexus.common.text;

public final class Strings2
{
  private Strings2() {
  }

  public static boolean notBlank(final String value) {
    return value != null && !value.isBlank();
  }
}
