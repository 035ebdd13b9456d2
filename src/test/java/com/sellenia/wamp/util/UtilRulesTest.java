/*
 * Tests the util helpers: LinkedMultiMap grouping, the stream-ready filter, the quality lowering
 * after a downgrade and SecurePreferences round-trips. Models are read by Jackson from JSON that
 * holds only the fields each test needs. freshPreferences runs before each test and again partway
 * through some tests, so the next getInstance builds a new preferences object that reads back what
 * was stored, as after a restart.
 */
package com.sellenia.wamp.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.model.UserSubscription;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/**
 * Contributors grouped by role (J47), downloads of stream-ready tracks only (J58), stored qualities
 * lowered after a downgrade (J44), and the preference values kept across a restart: the encryption
 * salt (J58) and the Facebook permissions (J04).
 */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    /**
     * One shared mapper builds every model from JSON.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Before
    public void freshPreferences() throws Exception {
        // Nulls the static singleton field by reflection; the null target in set works because the
        // field is static.
        Field instance = SecurePreferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void contributorsGroupByRoleInFirstSeenOrder() {
        LinkedMultiMap<String, String> map = new LinkedMultiMap<>();
        map.putSingle("Producer", "P1");
        map.putSingle("Composer", "C1");
        map.putSingle("Producer", "P2");

        assertEquals(Arrays.asList("Producer", "Composer"), new ArrayList<>(map.keySet()));
        assertEquals(Arrays.asList("P1", "P2"), map.get("Producer"));
        // size counts keys, here 2 roles, not the 3 values.
        assertEquals(2, map.size());
    }

    @Test
    public void onlyStreamReadyTracksAreKeptInOrder() throws Exception {
        List<Track> tracks = new ArrayList<>();
        for (int id = 1; id <= 4; id++) {
            // Only id 2 gets streamReady false.
            tracks.add(MAPPER.readValue("{\"id\":" + id + ",\"streamReady\":" + (id != 2) + "}", Track.class));
        }

        List<Track> ready = TrackUtils.filterTracksForStreaming(tracks);

        // The expected result of ids 1 to 4 without 2 is 1, 3 and 4, in input order.
        assertEquals(3, ready.size());
        assertEquals(1, ready.get(0).getTrackId());
        assertEquals(3, ready.get(1).getTrackId());
        assertEquals(4, ready.get(2).getTrackId());
    }

    @Test
    public void aDowngradeLowersOnlyTheStoredQualitiesAboveTheNewHighest() throws Exception {
        SecurePreferences.getInstance()
                .putInt("streaming_quality", 2)
                .putInt("offline_quality", 0)
                .apply();
        // The expected result of this downgrade: streaming 2 drops to 1, offline 0 stays 0.
        UserSubscription high = MAPPER.readValue("{\"highestSoundQuality\":\"HIGH\"}", UserSubscription.class);

        UserSubscriptionUtils.updateHighestSoundQuality(high);

        // Reading through a new instance checks the persisted values, not those cached in the old
        // one.
        freshPreferences();
        SecurePreferences prefs = SecurePreferences.getInstance();
        assertEquals(1, prefs.getInt("streaming_quality", -1));
        assertEquals(0, prefs.getInt("offline_quality", -1));
        assertFalse(prefs.contains("streaming_quality_mobile"));
    }

    @Test
    public void bytesAndStringListsComeBackAfterARestartAndNullRemovesThem() throws Exception {
        // The salt covers 0, -1, 127 and -128, so bytes at both ends of the signed range must
        // survive storage.
        byte[] salt = {0, -1, 42, 127, -128};
        ArrayList<String> permissions = new ArrayList<>(Arrays.asList("email", "user_friends"));
        SecurePreferences.getInstance()
                .putByteArray("encryption_salt", salt)
                .putStringArrayList("facebook_session_permissions", permissions)
                .apply();

        freshPreferences();
        SecurePreferences prefs = SecurePreferences.getInstance();
        assertArrayEquals(salt, prefs.getByteArray("encryption_salt", null));
        assertEquals(permissions, prefs.getStringArrayList("facebook_session_permissions"));

        // Putting null removes each key, so the getters fall back to null.
        prefs.putByteArray("encryption_salt", null).putStringArrayList("facebook_session_permissions", null).apply();
        assertNull(prefs.getByteArray("encryption_salt", null));
        assertNull(prefs.getStringArrayList("facebook_session_permissions"));
    }
}
