// Stand-in for the host's TaskUtils.
package org.sonatype.nexus.scheduling;

import java.util.List;
import java.util.Map;

public interface TaskUtils
{
  /**
   * Throws IllegalStateException when a running task of one of the types holds one of the listed
   * values under one of the keys.
   */
  void checkForConflictingTasks(
      String currentTaskId,
      String currentTaskName,
      List<String> conflictingTypeIds,
      Map<String, List<String>> conflictingConfiguration);
}
