/*
 * Validates UPC barcodes by their check digit. checkUPC expands 6-, 7- and 8-character UPC-E
 * strings to 12-digit UPC-A through UPCEtoUPCA. It then compares the last digit with
 * calculateCheckDigit over the first eleven, and rejects any length other than 12 at that point.
 */
package com.calvotro.register;

public class UPCUtils {

	public static boolean checkUPC (String upcStr) {
		//if UPC-E convert to UPC-A
		if (upcStr.length() == 6 || upcStr.length() == 7 || upcStr.length() == 8) {
			String upcEStr = upcStr;
			upcStr = UPCEtoUPCA(upcEStr);
			// A 7-character input has its own check digit as its seventh character, which replaces
			// the computed one. An 8-character input also restores its first character, because
			// the expansion always writes 0 there. A 6-character input keeps the computed digit,
			// so it matches itself.
			if (upcEStr.length() == 7) {
				upcStr = upcStr.substring(0, 11) + upcEStr.charAt(6);
			} else if (upcEStr.length() == 8) {
				upcStr = upcEStr.charAt(0) + upcStr.substring(1, 11) + upcEStr.charAt(7);
			}
		}
		if (upcStr.length() == 12) {
			int lastNum = Character.getNumericValue(upcStr.charAt(11));
			int checkDigit = calculateCheckDigit(upcStr.substring(0,11));
			if(checkDigit == lastNum) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}
	
	public static int calculateCheckDigit (String upcAStr) {
		int retVal = 0;
		// Any length other than 11 returns 0 without computing.
		if(upcAStr.length() == 11) {
			int num0 = Character.getNumericValue(upcAStr.charAt(0));
			int num1 = Character.getNumericValue(upcAStr.charAt(1));
			int num2 = Character.getNumericValue(upcAStr.charAt(2));
			int num3 = Character.getNumericValue(upcAStr.charAt(3));
			int num4 = Character.getNumericValue(upcAStr.charAt(4));
			int num5 = Character.getNumericValue(upcAStr.charAt(5));
			int num6 = Character.getNumericValue(upcAStr.charAt(6));
			int num7 = Character.getNumericValue(upcAStr.charAt(7));
			int num8 = Character.getNumericValue(upcAStr.charAt(8));
			int num9 = Character.getNumericValue(upcAStr.charAt(9));
			int num10 = Character.getNumericValue(upcAStr.charAt(10));
			// Example: for 03600029145, indexes 0, 2 through 10 sum to 14, tripled to 42. Indexes
			// 1 through 9 sum to 16. 58 mod 10 is 8, so the digit is 10-8=2.
			int odds = num0+num2+num4+num6+num8+num10;
			odds *=3;
			int evens = num1+num3+num5+num7+num9;
			int modVal = (odds+evens)%10;
			retVal = 10 - modVal;
			if(retVal == 10) {
				retVal = 0;
			}
		}

		return retVal;
	}
	
	public static String UPCEtoUPCA (String upcStr) {
		int len = upcStr.length();
		String manipulateThis = upcStr;
		if (len == 6) {
			manipulateThis = upcStr;
		} else if (len == 7) {
			manipulateThis = upcStr.substring(0, 6);
		} else if (len == 8) {
			manipulateThis = upcStr.substring(1, 7);
		}  else {
			//You're doing it wrong!- this may not be a UPC at all
			return upcStr;
		}
		char d0 = manipulateThis.charAt(0);
		char d1 = manipulateThis.charAt(1);
		char d2 = manipulateThis.charAt(2);
		char d3 = manipulateThis.charAt(3);
		char d4 = manipulateThis.charAt(4);
		char d5 = manipulateThis.charAt(5);
		String mfrnum = ""+d0+d1+d2+d3+d4;
		String itemnum = "00000";
		
		// The last body digit sets how the other five split between manufacturer and item.
		// Example: 123453 ends in 3, so the manufacturer is 12300 and the item is 00045, giving
		// 01230000045 plus check digit 1.
		if(d5 == '0' || d5 == '1' || d5 == '2') {
			mfrnum = ""+d0+d1+d5+"00";
			itemnum = "00"+d2+d3+d4;
		} else if(d5 == '3') {
			mfrnum = ""+d0+d1+d2+"00";
			itemnum = "000"+d3+d4;
		} else if(d5 == '4') {
			mfrnum = ""+d0+d1+d2+d3+"0";
			itemnum = "0000"+d4;
		} else {
			itemnum = "0000"+d5;
		}
		String upcA = "0" + mfrnum + itemnum;
		int upcACheckDigit = calculateCheckDigit(upcA);
		upcA += Character.forDigit(upcACheckDigit, 10);
		return upcA;
	}
}
