/*
 * Request payload that identifies a terminal by UUID and carries a nonce, a time, a public key
 * given as exponent and modulus bytes, a signature, a region and certificate chain strings.
 */
package com.calvotro.core.api.terminal.lc;

import com.calvotro.core.CoreBaseRequest;

import java.util.UUID;

public class RkiRequest extends CoreBaseRequest {
  public UUID      terminalId;
  public String    nonce;
  public long      unixTime;
  public int       pedEncPubKeyExponent;
  public byte[]    pedEncPubKeyModulus;
  public byte[]    signature;
  public String    region;
  public String    pedCertificate;
  public String    pedProvisioningCA;
  public String    pedIntermediateCA;

  public RkiRequest() { }

  /**
   * As in the other terminal request, terminalCertificate is stored in pedCertificate. The modulus
   * and signature arrays are kept by reference, not copied.
   */
  public RkiRequest(UUID terminalId, String nonce, long unixTime, int pedEncPubKeyExponent, byte[] pedEncPubKeyModulus, byte[] signature, String region, String terminalCertificate, String pedProvisioningCA, String pedIntermediateCA) {
    this.terminalId        = terminalId;
    this.nonce             = nonce;
    this.unixTime          = unixTime;
    this.pedEncPubKeyExponent = pedEncPubKeyExponent;
    this.pedEncPubKeyModulus  = pedEncPubKeyModulus;
    this.signature         = signature;
    this.region            = region;
    this.pedCertificate = terminalCertificate;
    this.pedProvisioningCA = pedProvisioningCA;
    this.pedIntermediateCA = pedIntermediateCA;
  }
}
