/*
 * Defines the form and defaults for the blob store reconciliation plan task, which runs as
 * PlanReconciliationTask under the type id blobstore.planReconciliation. The field ids set here
 * are the configuration keys that ReconcileTaskSupport reads back: blobstoreName, repositoryName,
 * taskScope, the since fields and the start and end dates. When a configuration is completed, a
 * duration-scoped task with no days, hours or minutes gets a minutes value. That keeps the stored
 * configuration in line with the window getFrom falls back to.
 */
package com.telralix.nexus.reconcile.task;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Singleton;

import org.apache.commons.lang3.StringUtils;
import org.sonatype.goodies.i18n.I18N;
import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.formfields.AlertBannerFormField;
import org.sonatype.nexus.formfields.CheckboxFormField;
import org.sonatype.nexus.formfields.ItemselectFormField;
import org.sonatype.nexus.formfields.StaticInfoFormField;
import org.sonatype.nexus.formfields.TaskScopeFormField;
import org.sonatype.nexus.formfields.TemplateFormField;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.scheduling.TaskDescriptorSupport;
import org.springframework.stereotype.Component;

/**
 * Reconciliation plan task descriptor
 */
@ConditionalOnEdition(pro = true, community = true)
@AvailabilityVersion(from = "1.0")
@Component
@Singleton
public class PlanReconciliationTaskDescriptor extends TaskDescriptorSupport {

  /**
   * Id of the static info field that shows the plan options label and help text above the blob
   * store and repository pickers.
   */
  private static final String PLAN_OPTIONS_LABEL_ID = "planOptionsLabelId";

  public static final String TYPE_ID = "blobstore.planReconciliation";

  /**
   * One Messages instance supplies the task name passed to the super constructor and every label
   * and help text below.
   */
  static final Messages messages = I18N.create(Messages.class);

  /**
   * Configuration key of the checkbox; ReconcileTaskSupport.isOnlyNotify reads it with false as
   * the default, matching the checkbox's initial value.
   */
  public static final String ONLY_NOTIFY = "onlyNotify";

  public PlanReconciliationTaskDescriptor() {
    // The ids given to the blob store and repository pickers must match the keys read in
    // ReconcileTaskSupport. Both pickers store their choice as one string because of
    // withValueAsString(true), and the task splits that string on commas. The minutes field starts
    // at DEFAULT_DURATION_IN_MINUTES_VALUE, so a new task shows a 30 minute window.
    super(TYPE_ID, PlanReconciliationTask.class, messages.name(), true, true,
        // Panel header with message
        new AlertBannerFormField(AlertBannerFormField.Position.TOP, messages.planReconciliationTopPanelMessage()),
        // Panel footer with message
        new AlertBannerFormField(AlertBannerFormField.Position.BOTTOM, messages.planReconciliationBottomPanelMessage()),
        // Only notify checkbox
        new CheckboxFormField(ONLY_NOTIFY, messages.onlyNotifyLabel(), messages.onlyNotifyHelpText(), false)
            .withInitialValue(false),
        // Plan options label
        new StaticInfoFormField(PLAN_OPTIONS_LABEL_ID, messages.planOptionsLabel(), messages.planOptionsHelpText()),
        // Blobstore select field with "All Blob Stores" as default placeholder text.
        new ItemselectFormField("blobstoreName", messages.blobstoreNameLabel(),
            messages.blobstoreNameHelpText(), false, "(All Blob Stores)")
            .withStoreApi("coreui_Blobstore.read")
            .withIdMapping("name")
            .withButtons("add", "remove")
            .withFromTitle("Available")
            .withToTitle("Selected")
            .withSelectionPlaceholderText("(All Blob Stores)")
            .withListener("change", "filterRepositoryBySelectedBlobstore")
            .withValueAsString(true),
        // Repository select field with no default value
        new ItemselectFormField("repositoryName", messages.repositoryNameLabel(),
            messages.repositoryNameHelpText(), false)
            .withStoreApi("coreui_Repository.readReferences")
            .withButtons("add", "remove")
            .withFromTitle("Available")
            .withToTitle("Selected")
            .withValueAsString(true),
        // Use "duration" type selected by default
        new TaskScopeFormField("taskScope", true, "duration"),
        // Default name for this type of task
        new TemplateFormField("name", false, "Repair - Data Repair Plan"),
        // Number of days
        new TemplateFormField(ReconcileTaskSupport.SINCE_DAYS, false, null),
        // Number of hours
        new TemplateFormField(ReconcileTaskSupport.SINCE_HOURS, false, null),
        // Number of minutes
        new TemplateFormField(ReconcileTaskSupport.SINCE_MINUTES, false, ReconcileTaskSupport.DEFAULT_DURATION_IN_MINUTES_VALUE),
        // Date field with from date
        new TemplateFormField(ReconcileTaskSupport.START_DATE, false, null),
        // Date field with to date
        new TemplateFormField(ReconcileTaskSupport.END_DATE, false, null)
    );
  }

  @Override
  public void completeConfiguration(final TaskConfiguration config) {
    super.completeConfiguration(config);
    // A configuration without a scope is treated as "duration", the same default that isScopeDates
    // uses.
    String scope = config.getString(ReconcileTaskSupport.TASK_SCOPE, "duration");
    // All three duration fields must be blank before a default is written. For example, sinceDays
    // "2" with the others blank is left unchanged, and a "dates" scope is never touched.
    if (scope.equals("duration") &&
        StringUtils.isBlank(config.getString(ReconcileTaskSupport.SINCE_DAYS)) &&
        StringUtils.isBlank(config.getString(ReconcileTaskSupport.SINCE_HOURS)) &&
        StringUtils.isBlank(config.getString(ReconcileTaskSupport.SINCE_MINUTES))) {
      // Stores 30 minutes, the same window getFrom would use if all three values were zero or
      // missing.
      config.setInteger(ReconcileTaskSupport.SINCE_MINUTES, ReconcileTaskSupport.DEFAULT_DURATION_IN_MINUTES_VALUE);
    }
  }
}
