/*
 * Describes the scheduled task that executes existing data repair plans: its type id, the task
 * class ExecuteReconcilePlanTask, its display name, and the form fields offered when the task is
 * configured. Everything is handed to TaskDescriptorSupport in a single super call, so the
 * descriptor holds no state of its own beyond these constants. The form combines an alert banner,
 * two static info labels, a plan information field, blob store and repository pickers, a task
 * scope field and template fields.
 */
package com.telralix.nexus.reconcile.task;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.reconcile.formfields.PlanInformationFormField;

import jakarta.inject.Singleton;

import org.sonatype.goodies.i18n.I18N;
import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.formfields.AlertBannerFormField;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.formfields.ItemselectFormField;
import org.sonatype.nexus.formfields.StaticInfoFormField;
import org.sonatype.nexus.formfields.TaskScopeFormField;
import org.sonatype.nexus.formfields.TemplateFormField;
import org.sonatype.nexus.scheduling.TaskDescriptorSupport;
import org.springframework.stereotype.Component;

/**
 * Description of the task used to execute existing recovery plans.
 */
@ConditionalOnEdition(pro = true, community = true)
@AvailabilityVersion(from = "1.0")
@Component
@Singleton
public class ExecuteReconcilePlanTaskDescriptor
    extends TaskDescriptorSupport
{
  /**
   * Passed as the task type id to the superclass.
   */
  public static final String TYPE_ID = "blobstore.executeReconciliationPlan";

  /**
   * Serves both as the descriptor's display name and as the default value of the "name" template
   * field, so changing it changes both.
   */
  public static final String NAME = "Repair - Execute Data Repair Plan";

  /**
   * Id of the static info field that carries the execution options label and help text.
   */
  private static final String PLAN_OPTIONS_LABEL_ID = "planOptionsLabelId";

  private static final String PLAN_INFORMATION_LABEL_ID = "planInformationLabelId";

  public static final String PLAN_IDS_FIELD = "planIds";

  /**
   * Static so it can be used inside the super(...) arguments, which are evaluated before any
   * instance field exists.
   */
  static final Messages messages = I18N.create(Messages.class);

  public ExecuteReconcilePlanTaskDescriptor() {
    // The blob store picker reads its choices from "coreui_Blobstore.read" keyed by "name" and
    // triggers "filterRepositoryBySelectedBlobstore" on change. The start and end date template
    // fields have no default value.
    super(
        TYPE_ID,
        ExecuteReconcilePlanTask.class,
        NAME,
        true,
        true,
        new FormField[]{
        new AlertBannerFormField(
            AlertBannerFormField.Position.TOP,
            messages.executePlanTaskTopPanelMessage()
        ),
        new StaticInfoFormField(PLAN_OPTIONS_LABEL_ID, messages.executionInformationLabel(),
            messages.executePlanOptionsHelpText()),

        new StaticInfoFormField(PLAN_INFORMATION_LABEL_ID, messages.planInformationLabel(),
            messages.planInformationHelpText()),

        new PlanInformationFormField("planInformation"),

        new ItemselectFormField(
            "blobstoreName",
            messages.blobstoreNameLabel(),
            messages.blobstoreNameHelpText(),
            false,
            "(All Blob Stores)"
        ).withStoreApi("coreui_Blobstore.read")
            .withIdMapping("name")
            .withButtons("add", "remove")
            .withFromTitle("Available")
            .withToTitle("Selected")
            .withSelectionPlaceholderText("(All Blob Stores)")
            .withListener("change", "filterRepositoryBySelectedBlobstore")
            .withValueAsString(true),

        new ItemselectFormField(
            "repositoryName", messages.repositoryNameLabel(), messages.repositoryNameHelpText(),
            false)
            .withStoreApi("coreui_Repository.readReferences")
            .withButtons("add", "remove")
            .withFromTitle("Available")
            .withToTitle("Selected")
            .withValueAsString(true),

        new TaskScopeFormField("taskScope", true, "dates"),
        new TemplateFormField("reconcileStartDate", false, null),

        new TemplateFormField("name", false, NAME),
        new TemplateFormField("reconcileEndDate", false, null)});
  }
}
