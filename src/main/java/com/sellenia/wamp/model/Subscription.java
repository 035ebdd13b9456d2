/*
 * Holds the user's subscription plan (id, name, type, period length in days and price), which
 * Jackson fills from JSON while skipping unknown properties, and persists it to SecurePreferences
 * under the KEY_ constants. loadFromPreferences reads the same five keys that writeToPreferences
 * writes, so a saved subscription is read back field for field.
 */
package com.sellenia.wamp.model;

import com.sellenia.wamp.util.SecurePreferences;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Subscription {
    public static final String KEY_DAYS_IN_PERIOD = "subscription_days_in_period";
    public static final String KEY_ID = "subscription_id";
    public static final String KEY_NAME = "subscription_name";
    public static final String KEY_PRICE = "subscription_price";
    public static final String KEY_TYPE = "subscription_type";
    private int daysInPeriod;
    private int id;
    private String name;
    private int price;
    private String type;

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getType() {
        return this.type;
    }

    public int getDaysInPeriod() {
        return this.daysInPeriod;
    }

    public int getPrice() {
        return this.price;
    }

    /**
     * Missing keys give 0 for the ints and null for name and type, so a subscription that was
     * never saved loads with id 0.
     */
    public static Subscription loadFromPreferences() {
        SecurePreferences sp = SecurePreferences.getInstance();
        Subscription subscription = new Subscription();
        subscription.id = sp.getInt(KEY_ID, 0);
        subscription.name = sp.getString(KEY_NAME, null);
        subscription.type = sp.getString(KEY_TYPE, null);
        subscription.daysInPeriod = sp.getInt(KEY_DAYS_IN_PERIOD, 0);
        subscription.price = sp.getInt(KEY_PRICE, 0);
        return subscription;
    }

    /**
     * All five values are put and then applied together in one apply call. subscription must be
     * non-null because its getters are called directly.
     */
    public static void writeToPreferences(Subscription subscription) {
        SecurePreferences sp = SecurePreferences.getInstance();
        sp.putInt(KEY_ID, subscription.getId());
        sp.putString(KEY_NAME, subscription.getName());
        sp.putString(KEY_TYPE, subscription.getType());
        sp.putInt(KEY_DAYS_IN_PERIOD, subscription.getDaysInPeriod());
        sp.putInt(KEY_PRICE, subscription.getPrice());
        sp.apply();
    }

    public String toString() {
        return "Subscription: { id: [" + this.id + "], name: [" + this.name + "], type: [" + this.type + "], daysInPeriod: [" + this.daysInPeriod + "], price: [" + this.price + "] }";
    }
}
