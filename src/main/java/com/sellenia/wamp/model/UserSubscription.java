/*
 * Represents the user's subscription state, parsed from JSON and persisted in SecurePreferences,
 * and derives access rules from it. loadFromPreferences and writeToPreferences store the expiry
 * date as an ISO 8601 string, together with the status and the highest sound quality, under the
 * KEY_ constants. Both methods hand the nested Subscription to its own preference methods.
 */
package com.sellenia.wamp.model;

import com.sellenia.wamp.enums.SoundQuality;
import com.sellenia.wamp.util.SecurePreferences;
import com.sellenia.wamp.util.UserSubscriptionUtils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.util.ISO8601Utils;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserSubscription {

    private Date validUntil;
    private String status;
    private Subscription subscription;
    private String highestSoundQuality;

    public Date getValidUntil() {
        return validUntil;
    }

    public String getStatus() {
        return status;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    public String getHighestSoundQuality() {
        return highestSoundQuality;
    }

    /*
     * Offline playback is allowed until 15 days past the subscriptions validUntil date
     */
    public Date getAllowOfflineUntil() {
        // With no expiry date the result is null. For example, a validUntil of 20 January yields 4
        // February, because Calendar rolls the added days into the next month.
        if (validUntil == null) return null;

        Calendar calendar = Calendar.getInstance();

        calendar.setTime(validUntil);
        calendar.add(Calendar.DAY_OF_MONTH, 15);

        return calendar.getTime();
    }

    public boolean isBasicSubscription() {
        // Matches the type "basic" ignoring case; a missing subscription or a missing type counts
        // as not basic.
        return subscription != null && subscription.getType() != null && subscription.getType().equalsIgnoreCase("basic");
    }

    public boolean isHifiAvailable() {
        SoundQuality soundQuality = UserSubscriptionUtils.getHighestSoundQuality(this);

        // Relies on the declaration order of SoundQuality: the result is true for LOSSLESS and for
        // any constant declared after it.
        return soundQuality.ordinal() >= SoundQuality.LOSSLESS.ordinal();
    }

    public static final String KEY_VALID_UNTIL = "user_subscription_valid_until";
    public static final String KEY_STATUS = "user_subscription_status";
    public static final String KEY_HIGHEST_SOUND_QUALITY = "user_subscription_highest_sound_quality";

    public static UserSubscription loadFromPreferences() {
        SecurePreferences prefs = SecurePreferences.getInstance();
        UserSubscription userSubscription = new UserSubscription();

        try {
            String dateString = prefs.getString(KEY_VALID_UNTIL, null);

            if (dateString != null) {
                // A malformed string only prints the stack trace and leaves validUntil null; the
                // remaining fields still load.
                userSubscription.validUntil = ISO8601Utils.parse(dateString, new ParsePosition(0));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        userSubscription.status = prefs.getString(KEY_STATUS, null);
        userSubscription.subscription = Subscription.loadFromPreferences();
        userSubscription.highestSoundQuality = prefs.getString(KEY_HIGHEST_SOUND_QUALITY, null);

        return userSubscription;
    }

    /**
     * The argument must not be null, since its getters are called without a check.
     */
    public static void writeToPreferences(UserSubscription userSubscription) {
        SecurePreferences prefs = SecurePreferences.getInstance();

        // With no expiry date nothing is written under KEY_VALID_UNTIL, so any previously stored
        // date stays in place.
        if (userSubscription.getValidUntil() != null) {
            prefs.putString(KEY_VALID_UNTIL, ISO8601Utils.format(userSubscription.getValidUntil()));
        }

        prefs.putString(KEY_STATUS, userSubscription.getStatus());
        prefs.putString(KEY_HIGHEST_SOUND_QUALITY, userSubscription.getHighestSoundQuality());
        prefs.apply();

        // Runs after apply, so the nested subscription is stored through its own method.
        Subscription.writeToPreferences(userSubscription.getSubscription());
    }

    @Override
    public String toString() {
        return "UserSubscription: { " +
                "validUntil: [" + validUntil + "], " +
                "status: [" + status + "], " +
                "subscription: (" + subscription + "), " +
                "highestSoundQuality: [" + highestSoundQuality + "] }";
    }
}
