/*
 * Response payload made up entirely of string fields: TMK values, IKSN, IPEK and KCV triples for
 * pin, sred and meta, and nonce, certificate and signature strings.
 */
package com.calvotro.core.api.terminal.lc.responses;

public class RkiResponse {

  public String tmkRSA;
  public String tmkSignature;
  public String pinIksn;
  public String pinIpek;
  public String pinKcv;
  public String sredIksn;
  public String sredIpek;
  public String sredKcv;
  public String metaIksn;
  public String metaIpek;
  public String metaKcv;
  public String nonce;
  public String tmkSignatureSignature;
  public String fdKdhCa;
  public String ipgCsKdhCert;
  public String dataSignature;
  public String debitKeyCode;

  /**
   * Leaves every field null.
   */
  public RkiResponse() {
  }
  
  /**
   * Fills every field except tmkSignatureSignature and debitKeyCode, which stay null unless they
   * are assigned directly.
   */
  public RkiResponse(String tmkRSA, String tmkSignature, String pinIksn, String pinIpek, String pinKcv, String sredIksn, String sredIpek, String sredKcv, String metaIksn, String metaIpek, String metaKcv, String nonce, String fdKdhCa, String ipgCsKdhCert, String dataSignature) {
    this.tmkRSA = tmkRSA;
    this.tmkSignature = tmkSignature;
    this.pinIksn = pinIksn;
    this.pinIpek = pinIpek;
    this.pinKcv = pinKcv;
    this.sredIksn = sredIksn;
    this.sredIpek = sredIpek;
    this.sredKcv = sredKcv;
    this.metaIksn = metaIksn;
    this.metaIpek = metaIpek;
    this.metaKcv = metaKcv;
    this.nonce = nonce;
    this.fdKdhCa = fdKdhCa;
    this.ipgCsKdhCert = ipgCsKdhCert;
    this.dataSignature = dataSignature;
  }

}
