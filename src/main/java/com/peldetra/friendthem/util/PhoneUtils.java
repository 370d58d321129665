/*
 * Turns raw input into a dashed phone number by keeping only the characters 0 to 9 and regrouping
 * them as three, three and the rest.
 */
package com.peldetra.friendthem.util;

import android.text.TextUtils;

public class PhoneUtils {

    public static String handlePhoneNumber(String rawPhoneNumber) {
        // Null or empty input gives an empty string, as does input with no digits.
        if(TextUtils.isEmpty(rawPhoneNumber)) {
            return "";
        }
        final StringBuilder phone = new StringBuilder();
        for(int i = 0 ; i < rawPhoneNumber.length() ; i++) {
            final char item = rawPhoneNumber.charAt(i);
            if(isDigit(item)) {
                phone.append(item);
            }
        }
        return addDashesIfNeed(phone);
    }

    private static String addDashesIfNeed(StringBuilder phone) {
        final int phoneLength = phone.length();
        if(phoneLength == 0) {
            return "";
        }
        final StringBuilder phoneResult = new StringBuilder();
        for(int i = 0 ; i < phoneLength ; i++) {
            phoneResult.append(phone.charAt(i));
            // A dash follows the third and sixth digits only when more digits come after, so
            // "1234567890" becomes "123-456-7890" while "123456" stays "123-456" with no trailing
            // dash.
            if(i == 2 || i == 5) {
                if( i < (phoneLength - 1)) {
                    phoneResult.append("-");
                }
            }
        }
        return phoneResult.toString();
    }

    private static boolean isDigit(char item) {
        return(item >= '0' && item <= '9');
    }

}
