package com.telralix.nexus.reconcile;

/**
 * Reconcile actions. getMessage() returns fixed English text, and NONE means nothing is done.
 */
public enum Action
{
  NONE("No action"),

  NOTIFY("Notify only"),

  RECREATE_BLOB_PROPERTIES("Recreate the blob properties file"),

  RECREATE_RECORDS("Recreate the database records"),

  DELETE_RECORDS("Delete the database records"),

  RESTORE_SOFT_DELETE("Restore the soft deleted blob");

  private final String message;

  Action(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
}
