/*
 * Plain note record with public fields; the no-argument constructor leaves every field null, the
 * six-argument constructor fills all of them, and setters exist only for the id and contents.
 */
package com.calvotro.core.api.notes;

import java.sql.Timestamp;

public class Note {
  public String id;
  public Timestamp createdTime;
  public Timestamp modifiedTime;
  public String contents;
  public Boolean shared;
  public String displayProperties;

  public void setContents(String contents) {
    this.contents = contents;
  }

  public void setId(String uuid) {
    this.id = uuid;
  }

  public Note() {
  }

  public Note(
    String uuid,
    Timestamp created,
    Timestamp modified,
    String contents,
    Boolean shared,
    String displayProperties) {
    super();
    this.id = uuid;
    this.createdTime = created;
    this.modifiedTime = modified;
    this.contents = contents;
    this.shared = shared;
    this.displayProperties = displayProperties;
  }
}
