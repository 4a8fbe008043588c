// Stand-in for the host's FormField.
package org.sonatype.nexus.formfields;

public interface FormField<T>
{
  String getType();
}
