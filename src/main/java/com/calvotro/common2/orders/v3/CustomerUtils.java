/*
 * Builds a single address string from up to three street lines, city, state and zip, skipping any
 * part that is null, empty or only whitespace. It joins in layers: the street lines with one
 * delimiter, state and zip with another, city with that state-zip text, and finally the street
 * block with the city block. An empty layer is dropped, so no delimiter is left dangling around
 * it. For example, "1 Main", "  ", null, "Springfield", "IL", "62701" with delimiters ", ", " ",
 * ", " and "\n" gives "1 Main\nSpringfield, IL 62701".
 */
package com.calvotro.common2.orders.v3;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class CustomerUtils {
    public static String addressToString(
            String address1,
            String address2,
            String address3,
            String city,
            String state,
            String zip,
            String delimiterAddress123,
            String delimiterStateAndZip,
            String delimiterCityAndStateZip,
            String delimiterAddress123AndCityStateZip
    ) {
        // address
        List<String> address = new ArrayList<>();
        if (!TextUtils.isEmpty(address1) && !address1.trim().equals("")) address.add(address1);
        if (!TextUtils.isEmpty(address2) && !address2.trim().equals("")) address.add(address2);
        if (!TextUtils.isEmpty(address3) && !address3.trim().equals("")) address.add(address3);
        String addressJoined = TextUtils.join(delimiterAddress123, address);

        // stateZip
        List<String> stateZip = new ArrayList<>();

        if (!TextUtils.isEmpty(state) && !state.trim().equals("")) stateZip.add(state);
        if (!TextUtils.isEmpty(zip) && !zip.trim().equals("")) stateZip.add(zip);

        String stateZipJoined = TextUtils.join(delimiterStateAndZip, stateZip);

        // cityStateZip
        List<String> cityStateZip = new ArrayList<>();
        if (!TextUtils.isEmpty(city) && !city.trim().equals("")) cityStateZip.add(city);
        // stateZipJoined is already empty when both state and zip were blank, so only this
        // emptiness check is needed here.
        if (!TextUtils.isEmpty(stateZipJoined)) cityStateZip.add(stateZipJoined);
        String cityStateZipJoined = TextUtils.join(delimiterCityAndStateZip, cityStateZip);

        // addressComplete
        List<String> addressComplete = new ArrayList<>();
        if (!TextUtils.isEmpty(addressJoined)) addressComplete.add(addressJoined);
        if (!TextUtils.isEmpty(cityStateZipJoined)) addressComplete.add(cityStateZipJoined);
        // When every part is blank, each list is empty and the result is an empty string, not
        // null.
        return TextUtils.join(delimiterAddress123AndCityStateZip, addressComplete);
    }
}
