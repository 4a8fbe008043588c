// Stand-in for the host's ItemselectFormField.
package org.sonatype.nexus.formfields;

import java.util.HashMap;
import java.util.Map;

/**
 * A two-list selector; the with methods record its settings.
 */
public class ItemselectFormField
    extends AbstractFormField<String>
{
  /**
   * Settings recorded here cannot be read back in this stub, unlike the host's class, which lets
   * them be read.
   */
  private final Map<String, Object> attributes = new HashMap<>();

  public ItemselectFormField(final String id, final String label, final String helpText, final boolean required) {
    this(id, label, helpText, required, null);
  }

  public ItemselectFormField(
      final String id,
      final String label,
      final String helpText,
      final boolean required,
      final String initialValue)
  {
    super(id, label, helpText, required, initialValue);
  }

  @Override
  public String getType() {
    return "itemselect";
  }

  private ItemselectFormField with(final String key, final Object value) {
    attributes.put(key, value);
    return this;
  }

  public ItemselectFormField withStoreApi(final String storeApi) {
    return with("storeApi", storeApi);
  }

  public ItemselectFormField withIdMapping(final String idMapping) {
    return with("idMapping", idMapping);
  }

  public ItemselectFormField withButtons(final String... buttons) {
    return with("buttons", buttons);
  }

  public ItemselectFormField withFromTitle(final String fromTitle) {
    return with("fromTitle", fromTitle);
  }

  public ItemselectFormField withToTitle(final String toTitle) {
    return with("toTitle", toTitle);
  }

  public ItemselectFormField withSelectionPlaceholderText(final String text) {
    return with("selectionPlaceholderText", text);
  }

  public ItemselectFormField withListener(final String event, final String handler) {
    return with("listener." + event, handler);
  }

  public ItemselectFormField withValueAsString(final boolean valueAsString) {
    return with("valueAsString", valueAsString);
  }
}
