// Stand-in for the recognition SDK's GNConfig (its Java layer is not in the tree): the properties
// an operation is run with. The client id would identify the app to the recognition service,
// which cannot be reached from here, so it is not kept. Protected properties are the ones only
// the SDK itself sets. This stand-in sets no property, so every property reads as unset.
package com.ixdavan.mmid.MobileSDK;

import android.content.Context;

import java.util.Properties;

public class GNConfig {

    private final Properties properties = new Properties();
    private final Properties protectedProperties = new Properties();

    private GNConfig() {
    }

    public static GNConfig init(String clientId, Context context) {
        return new GNConfig();
    }

    /**
     * Null when the property has no value.
     */
    public String getProperty(String name) {
        return properties.getProperty(name);
    }

    /**
     * True only for the value "true" (in any case).
     */
    public boolean getBooleanProperty(String name) {
        return Boolean.parseBoolean(properties.getProperty(name));
    }

    public boolean getProtectedBooleanProperty(String name) {
        return Boolean.parseBoolean(protectedProperties.getProperty(name));
    }
}
