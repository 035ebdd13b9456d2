/*
 * Supported country codes, with a check that a string names one of them exactly.
 */
package com.sellenia.wamp.enums;

public enum Country {
    DK,
    DE,
    NO,
    SE,
    PL,
    PK;

    public static boolean isValid(String countryName) {
        boolean valid;
        try {
            // Any exception here, including for null or lowercase input, means the name is
            // invalid.
            Country.valueOf(countryName);
            valid = true;
        } catch (Exception e) {
            e.printStackTrace();
            valid = false;
        }
        return valid;
    }
}
