// Stand-in for the host's AlertBannerFormField.
package org.sonatype.nexus.formfields;

public class AlertBannerFormField
    extends AbstractFormField<String>
{
  public enum Position
  {
    TOP,
    BOTTOM
  }

  private final Position position;

  public AlertBannerFormField(final Position position, final String message) {
    super(null, null, null, false, message);
    this.position = position;
  }

  @Override
  public String getType() {
    return "alert-banner";
  }
}
