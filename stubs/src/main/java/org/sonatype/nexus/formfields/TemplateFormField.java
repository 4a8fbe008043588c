// Stand-in for the host's TemplateFormField.
package org.sonatype.nexus.formfields;

public class TemplateFormField
    extends AbstractFormField<Object>
{
  public TemplateFormField(final String id, final boolean required, final Object initialValue) {
    super(id, null, null, required, initialValue);
  }

  @Override
  public String getType() {
    return "template";
  }
}
