/*
 * Request payload carrying a terminal's serial number, nonce, time, region, config mode, signature
 * and certificate chain strings.
 */
package com.calvotro.core.api.terminal.lc;

import com.calvotro.core.CoreBaseRequest;

public class ConfGermanRequest extends CoreBaseRequest {
  public String serialNumber;
  public String nonce;
  public long unixTime;
  public String region;
  public String configMode;
  public byte[] signature;
  public String pedCertificate;
  public String pedProvisioningCA;
  public String pedIntermediateCA;

  public ConfGermanRequest() {
  }

  /**
   * The terminalCertificate argument is stored in pedCertificate, while the two CA strings keep
   * their own names. The signature array is stored by reference, so later changes the caller makes
   * to it show through.
   */
  public ConfGermanRequest(String serialNumber, String nonce, long unixTime, String region, String configMode, byte[] signature, String terminalCertificate, String pedProvisioningCA, String pedIntermediateCA) {
    this.serialNumber      = serialNumber;
    this.nonce             = nonce;
    this.unixTime          = unixTime;
    this.region            = region;
    this.configMode        = configMode;
    this.signature         = signature;
    this.pedCertificate = terminalCertificate;
    this.pedProvisioningCA = pedProvisioningCA;
    this.pedIntermediateCA = pedIntermediateCA;
  }
}
