/*
 * Kinds of mismatch a reconcile run can find between blob bytes, properties files and database
 * records. Each kind carries a human-readable message returned by getMessage, and NONE means no
 * action is needed.
 */
package com.telralix.nexus.reconcile;

public enum Type
{
  CREATE_PROPERTIES_FILE("Blob properties file is missing"),

  BLOB_SOFT_DELETED("The blob is soft deleted"),

  BLOB_RECORD_MISSING("Blob record is missed"),

  BLOB_MISSED("The blob bytes is missed"),

  BLOB_RECORD_AND_PROPERTIES_MISSING("Blob record and properties file are missed"),

  BLOB_WITH_ZERO_SIZE("The blob is empty"),

  INVALID_STATE_SOFT_DELETED("The blob is soft deleted, but still exists in DB"),

  BLOB_DATA_MISSING("Blob properties file and blob bytes are missed"),

  NO_PREVIOUS_PLAN("The previous task run did not create any plan records"),

  NONE("No action required");

  private final String message;

  Type(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
}
