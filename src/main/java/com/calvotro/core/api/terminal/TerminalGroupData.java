package com.calvotro.core.api.terminal;

/**
 * Terminal group settings a card payment was taken under.
 */
public class TerminalGroupData {
  public String id;
  public String groupId;
}
