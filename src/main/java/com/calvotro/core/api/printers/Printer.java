package com.calvotro.core.api.printers;

/**
 * A printer as sent to the server, filled from the device's printer info.
 */
public class Printer {
  public String id;
  public String name;
  public String type;
  public String model;
  public String ipAddress;
  public String mac;
}
