// Stand-in for the host's StaticInfoFormField.
package org.sonatype.nexus.formfields;

public class StaticInfoFormField
    extends AbstractFormField<String>
{
  public StaticInfoFormField(final String id, final String label, final String text) {
    super(id, label, null, false, text);
  }

  @Override
  public String getType() {
    return "static-info";
  }
}
