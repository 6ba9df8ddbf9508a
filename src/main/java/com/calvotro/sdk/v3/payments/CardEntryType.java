package com.calvotro.sdk.v3.payments;

/**
 * How the card was read; names match the core entry types.
 */
public enum CardEntryType {
  SWIPED,
  KEYED,
  VOICE,
  VAULTED,
  OFFLINE_SWIPED,
  OFFLINE_KEYED,
  EMV_CONTACT,
  EMV_CONTACTLESS,
  MSD_CONTACTLESS,
  PINPAD_MANUAL_ENTRY
}
