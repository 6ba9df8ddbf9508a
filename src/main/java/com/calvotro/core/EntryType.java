package com.calvotro.core;

/** Method of entering payment information. */
public enum EntryType {
  /**
   * Reordering or inserting constants changes each one's ordinal().
   */
  SWIPED, KEYED, VOICE, VAULTED,
  OFFLINE_SWIPED, OFFLINE_KEYED,
  EMV_CONTACT, EMV_CONTACTLESS,
  MSD_CONTACTLESS,
  PINPAD_MANUAL_ENTRY
}
