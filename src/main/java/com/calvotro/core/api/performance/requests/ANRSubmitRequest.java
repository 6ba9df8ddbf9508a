/*
 * Builds an ANR error submission whose inherited report field holds a new ANRReport filled with
 * merchant id, merchant name and body.
 */
package com.calvotro.core.api.performance.requests;

import com.calvotro.core.api.performance.ANRReport;

public class ANRSubmitRequest extends ErrorSubmitRequest {

  public static ANRSubmitRequest newInstance(String merchantId, String merchantName, String body) {
    ANRSubmitRequest request = new ANRSubmitRequest();
    request.report = new ANRReport();
    request.report.merchantId = merchantId;
    request.report.merchantName = merchantName;
    request.report.body = body;
    return request;
  }
}
