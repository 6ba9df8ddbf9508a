/*
 * Holds a customer's name, a marketing consent flag and lists of phone numbers, postal addresses
 * and email addresses in public fields with no checks. The nested entry types implement
 * Serializable, while Customer itself does not. Address.toString formats an address for display
 * and skips any part that is null or only whitespace.
 */
package com.calvotro.common.base;

import java.io.Serializable;
import java.util.List;

public class Customer {

    public String id;
    public String firstName;
    public String lastName;
    public boolean marketingAllowed;
    public List<PhoneNumber> phoneNumbers;
    public List<Address> addresses;
    public List<EmailAddress> emailAddresses;

    public static class PhoneNumber implements Serializable {
        public String id;
        public String phoneNumber;
    }

    public static class Address implements Serializable {
        public String id;
        public String name;
        public String address1;
        public String address2;
        public String address3;
        public String city;
        public String state;
        public String zip;
        public String country;

        @Override
        public String toString() {
            // Example: address1 "1 Main St", address2 null, address3 "Apt 4", city "Springfield",
            // state "IL" and zip "62701" give "1 Main St, Apt 4", then a newline, then
            // "Springfield, IL 62701".
            String addressStr = "";
            if (address1 != null && !address1.trim().equals("")) {
                addressStr = addressStr.concat(address1) + ((address2 != null && !address2.trim().equals("")) || (address3 != null && !address3.trim().equals("")) ? ", " : "");
            }
            if (address2 != null && !address2.trim().equals("")) {
                addressStr = addressStr.concat(address2) + (address3 != null && !address3.trim().equals("") ? ", " : "");
            }
            if (address3 != null && !address3.trim().equals("")) {
                addressStr = addressStr.concat(address3);
            }
            if (city != null && !city.trim().equals("")) {
                addressStr = addressStr.concat("\n" + city) + ", ";
            }
            if (state != null && !state.trim().equals("")) {
                addressStr = addressStr.concat(state) + " ";
            }
            if (zip != null && !zip.trim().equals("")) {
                addressStr = addressStr.concat(zip);
            }

            return addressStr;
        }
    }

    public static class EmailAddress implements Serializable {
        public String id;
        public String emailAddress;
    }
}
