package com.telralix.nexus.reconcile.formfields;

import org.sonatype.nexus.formfields.AbstractFormField;

/**
 * Form field of type "reconcile.planInformation" showing reconcile plan information.
 */
public class PlanInformationFormField
    extends AbstractFormField<Void> {
  public PlanInformationFormField(final String id) {
    // Void value type with null and false arguments, so this field carries no value of its own.
    super(id, null, null, false, null);
  }

  @Override
  public String getType() {
    // This type string is what distinguishes the field from other form fields.
    return "reconcile.planInformation";
  }
}
