package com.sellenia.wamp.util;

import com.sellenia.wamp.enums.SoundQuality;
import com.sellenia.wamp.model.UserSubscription;

/**
 * Sound quality limits that come from the user's subscription.
 */
public class UserSubscriptionUtils {
    /**
     * The preference keys that hold a chosen SoundQuality ordinal.
     */
    private static final String[] SOUND_QUALITY_KEYS = {
            "streaming_quality",
            "streaming_quality_mobile",
            "offline_quality"
    };

    /**
     * The subscription's highestSoundQuality as an enum (older "_QUALITY" names are accepted).
     * A missing subscription or an unknown value gives LOW.
     */
    public static SoundQuality getHighestSoundQuality(UserSubscription userSubscription) {
        SoundQuality soundQuality = SoundQuality.LOW;

        if (userSubscription != null && SoundQuality.isValid(userSubscription.getHighestSoundQuality())) {
            soundQuality = SoundQuality.getEnum(userSubscription.getHighestSoundQuality());
        }

        return soundQuality;
    }

    /**
     * Lowers each stored quality choice that is above what the subscription allows to the
     * subscription's highest quality, e.g. a stored LOSSLESS becomes HIGH after a downgrade.
     * Choices that were never stored keep using their defaults.
     */
    public static void updateHighestSoundQuality(UserSubscription userSubscription) {
        int highest = getHighestSoundQuality(userSubscription).ordinal();
        SecurePreferences prefs = SecurePreferences.getInstance();

        for (String key : SOUND_QUALITY_KEYS) {
            if (prefs.contains(key) && prefs.getInt(key, highest) > highest) {
                prefs.putInt(key, highest);
            }
        }

        prefs.apply();
    }
}
