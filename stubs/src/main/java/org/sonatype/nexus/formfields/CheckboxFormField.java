// Stand-in for the host's CheckboxFormField.
package org.sonatype.nexus.formfields;

public class CheckboxFormField
    extends AbstractFormField<Boolean>
{
  public CheckboxFormField(final String id, final String label, final String helpText, final boolean required) {
    super(id, label, helpText, required, null);
  }

  @Override
  public String getType() {
    return "checkbox";
  }
}
