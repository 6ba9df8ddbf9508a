/*
 * Postal address of a merchant with a one-line formatter.
 */
package com.calvotro.common.message;

public class MerchantAddress {
    public String address1;
    public String address2;
    public String city;
    public String state;
    public String zip;
    public String country;
    public String address3;
    public String phoneNumber;

    @Override
    public String toString() {
        String ret = "";
        if (address1 != null && !address1.trim().equals("")) {
            ret += address1 + ", ";
        }
        if (address2 != null && !address2.trim().equals("")) {
            ret += address2+ ", ";
        }
        if (address3 != null && !address3.trim().equals("")) {
            ret += address3+ ", ";
        }
        if (city != null && !city.trim().equals("")) {
            ret += city + ", ";
        }
        if (state != null && !state.trim().equals("")) {
            ret += state + " ";
        }
        if (zip != null && !zip.trim().equals("")) {
            ret += zip;
        }
        return ret;
    }
}
