/*
 * Carries a merchant's payment gateway settings as public fields and converts them to and from
 * JSON through the Json helper; both conversions print any IOException and return null rather than
 * throwing.
 */
package com.calvotro.sdk;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

public class MerchantGateway {
    public Map<String, String> keyInfo;

    public String paymentGatewayApi;
    public String paymentProcessorName;
    public String resellerName;
    public String keyPrefix;
    public String accountName;
    public String mid;
    public Map<String, String> gatewayInfo;

    /**
     * Boxed flags can be null when the JSON lacks them, so check for null before unboxing.
     */
    public Boolean supportsTipping;

    public Boolean supportsTipAdjust;

    public Boolean supportsNakedCredit;

    public Boolean supportsMultiPayToken;

    public Boolean authServerEnabled;

    public String authServerPrimary;

    public String authServerSecondary;

    public String toJSONString() {
        String json = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Json.write(baos, this);
            json = baos.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * True unless the gateway API equals ipg ignoring case: "IPG" gives false, while null or any
     * other value gives true.
     */
    public boolean isUS() {
        return paymentGatewayApi == null
                || !paymentGatewayApi.equalsIgnoreCase("ipg");
    }

    /**
     * Marked as the Jackson creator, so a JSON string value is turned into a MerchantGateway by
     * parsing that string as its own JSON document.
     */
    @JsonCreator
    public static MerchantGateway Create(String jsonString) {
        MerchantGateway mg = null;
        try {
            mg = Json.mapper.readValue(jsonString, MerchantGateway.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mg;
    }

}
