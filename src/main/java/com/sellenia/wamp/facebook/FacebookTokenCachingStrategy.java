/*
 * Stores the Facebook SDK's session token data in SecurePreferences instead of the SDK's default
 * storage. save copies the SDK's bundle keys into three preference keys, load rebuilds a bundle
 * from them, and clear removes all three. Each write ends in a single apply, so all three keys are
 * written together.
 */
package com.sellenia.wamp.facebook;

import android.os.Bundle;

import com.sellenia.wamp.util.SecurePreferences;
import com.facebook.TokenCachingStrategy;

import java.util.ArrayList;

public class FacebookTokenCachingStrategy extends TokenCachingStrategy
{
    @Override
    public Bundle load()
    {
        SecurePreferences prefs = SecurePreferences.getInstance();
        Bundle result = new Bundle();

        long expirationDate = prefs.getLong("facebook_session_access_expires", 0);
        String token = prefs.getString("facebook_session_access_token", null);
        ArrayList<String> permissions = prefs.getStringArrayList("facebook_session_permissions");

        // Expiration stays out of the bundle when it is 0, the default for a missing key, so the
        // SDK sees no expiration date.
        if (expirationDate > 0)
        {
            result.putLong("com.facebook.TokenCachingStrategy.ExpirationDate", expirationDate);
        }

        if (token != null)
        {
            result.putString("com.facebook.TokenCachingStrategy.Token", token);
        }

        if (permissions != null)
        {
            result.putStringArrayList("com.facebook.TokenCachingStrategy.Permissions", permissions);
        }

        return result;
    }

    @Override
    public void save(Bundle bundle)
    {
        SecurePreferences prefs = SecurePreferences.getInstance();
        // Bundle.getLong returns 0 when the key is absent, and a 0 stored here is skipped later by
        // load.
        prefs.putLong("facebook_session_access_expires", bundle.getLong("com.facebook.TokenCachingStrategy.ExpirationDate"));
        prefs.putString("facebook_session_access_token", bundle.getString("com.facebook.TokenCachingStrategy.Token"));
        prefs.putStringArrayList("facebook_session_permissions",
                bundle.getStringArrayList("com.facebook.TokenCachingStrategy.Permissions"));
        // The three puts stay unwritten until this apply call.
        prefs.apply();
    }

    @Override
    public void clear()
    {
        SecurePreferences prefs = SecurePreferences.getInstance();
        // All three keys are removed so that load afterwards returns an empty bundle.
        prefs.remove("facebook_session_access_token");
        prefs.remove("facebook_session_access_expires");
        prefs.remove("facebook_session_permissions");
        prefs.apply();
    }
}
