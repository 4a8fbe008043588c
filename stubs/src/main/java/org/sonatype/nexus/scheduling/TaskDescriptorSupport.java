// Stand-in for the host's TaskDescriptorSupport.
package org.sonatype.nexus.scheduling;

import org.sonatype.nexus.formfields.FormField;

/**
 * Describes a task type: its id, task class and name. The form is not kept: no form is shown.
 */
public abstract class TaskDescriptorSupport
{
  private final String id;

  private final Class<? extends TaskSupport> type;

  private final String name;

  public TaskDescriptorSupport(
      final String id,
      final Class<? extends TaskSupport> type,
      final String name,
      final boolean visible,
      final boolean exposed,
      final FormField<?>... formFields)
  {
    this(id, type, name, visible, exposed, false, formFields);
  }

  public TaskDescriptorSupport(
      final String id,
      final Class<? extends TaskSupport> type,
      final String name,
      final boolean visible,
      final boolean exposed,
      final boolean requestRecovery,
      final FormField<?>... formFields)
  {
    this.id = id;
    this.type = type;
    this.name = name;
  }

  public String getId() {
    return id;
  }

  public Class<? extends TaskSupport> getType() {
    return type;
  }

  public String getName() {
    return name;
  }

  /**
   * Called by the scheduler before a configuration is stored.
   */
  public void completeConfiguration(final TaskConfiguration configuration) {
  }
}
