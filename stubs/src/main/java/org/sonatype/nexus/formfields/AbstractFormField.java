// Stand-in for the host's AbstractFormField.
package org.sonatype.nexus.formfields;

/**
 * No getters here, unlike the host's class, which exposes each field.
 */
public abstract class AbstractFormField<T>
    implements FormField<T>
{
  private final String id;

  private final String label;

  private final String helpText;

  private final boolean required;

  private T initialValue;

  protected AbstractFormField(
      final String id,
      final String label,
      final String helpText,
      final boolean required,
      final T initialValue)
  {
    this.id = id;
    this.label = label;
    this.helpText = helpText;
    this.required = required;
    this.initialValue = initialValue;
  }

  public AbstractFormField<T> withInitialValue(final T initialValue) {
    this.initialValue = initialValue;
    return this;
  }
}
