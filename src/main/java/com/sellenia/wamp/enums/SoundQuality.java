/*
 * Audio quality levels, picked by ordinal position or parsed from a name with or without a
 * trailing _QUALITY suffix.
 */
package com.sellenia.wamp.enums;

public enum SoundQuality {

    LOW,
    HIGH,
    LOSSLESS,
    LOSSLESS_HD;

    private final static String OLD_POSTFIX = "_QUALITY";

    public static boolean isValid(String soundQuality) {
        boolean valid;
        try {
            getEnum(soundQuality);
            valid = true;
        } catch (Exception e) {
            e.printStackTrace();
            valid = false;
        }
        return valid;
    }

    public static SoundQuality getEnum(int pos) {
        // Positions 0 to 3 follow declaration order; 4 or more return null.
        return pos < values().length ? values()[pos] : null;
    }

    public static SoundQuality getEnum(String name) throws IllegalArgumentException {
        return SoundQuality.valueOf(getStringOmittingOldPostfix(name));
    }

    /**
     * Example: "HIGH_QUALITY" becomes "HIGH", while "HIGH" and null pass through unchanged;
     * getEnum then rejects null or unknown names with an exception that isValid turns into false.
     */
    public static String getStringOmittingOldPostfix(String name) {
        if (name != null && name.endsWith(OLD_POSTFIX)) {
            name = name.substring(0, name.length() - OLD_POSTFIX.length());
        }
        return name;
    }
}
