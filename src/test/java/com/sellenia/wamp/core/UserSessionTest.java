/*
 * Checks three behaviours of UserSession. It stores its login and profile through
 * SecurePreferences and rebuilds them when a new instance starts. getLoginKind follows the stored
 * login type. An older preference layout is recognised and its login kind reported once. Both
 * classes are singletons, so their static "instance" fields are nulled by reflection: before each
 * test both are reset, while restart resets only UserSession so the new session reads what the old
 * one wrote.
 */
package com.sellenia.wamp.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sellenia.wamp.enums.AppMode;
import com.sellenia.wamp.enums.LoginKind;
import com.sellenia.wamp.model.Login;
import com.sellenia.wamp.model.Session;
import com.sellenia.wamp.model.User;
import com.sellenia.wamp.model.UserSubscription;
import com.sellenia.wamp.util.CredentialsUtil;
import com.sellenia.wamp.util.SecurePreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserSessionTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Before
    public void freshPreferences() throws Exception {
        // Each test gets a new application and preference file; the singletons must follow.
        resetInstance(SecurePreferences.class);
        resetInstance(UserSession.class);
    }

    /**
     * Requires a static field named "instance"; nulling it makes the next getInstance build a
     * fresh object. getDeclaredField throws NoSuchFieldException if no field has that name.
     */
    private static void resetInstance(Class<?> type) throws Exception {
        Field instance = type.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The next start of the app: a new UserSession built from what was stored. */
    private static UserSession restart() throws Exception {
        // SecurePreferences keeps its instance here, so everything already written is still there
        // for the new session to read.
        resetInstance(UserSession.class);
        return UserSession.getInstance();
    }

    private static Login login(String loginType) throws Exception {
        // Only user, session id and country come from JSON; the login type is set afterwards so
        // each test can choose it.
        Login login = MAPPER.readValue("{\"userId\":42,\"sessionId\":\"s-1\",\"countryCode\":\"NO\"}", Login.class);
        login.setLoginType(loginType);
        return login;
    }

    @Test
    public void aStoredLoginComesBackWithSessionUserAndSubscription() throws Exception {
        UserSession session = UserSession.getInstance();
        assertTrue(session.isLoggedOut());
        assertNull(session.getLogin());

        // true stores the login in preferences, while false (as in the next test) keeps it in
        // memory only.
        session.setLogin(login(Login.LOGIN_TYPE_SPID), true);
        session.setAppMode(AppMode.LOGGED_IN);
        session.setSession(MAPPER.readValue("{\"sessionId\":\"s-1\",\"userId\":42,\"countryCode\":\"NO\","
                + "\"channelId\":1,\"partnerId\":3,\"client\":{\"id\":7,\"uniqueKey\":\"dev-1\","
                + "\"authorizedForOffline\":true,\"lastLogin\":\"2015-01-01T00:00:00.000+0000\"}}", Session.class));
        session.setUser(MAPPER.readValue("{\"id\":42,\"username\":\"a@b.c\",\"firstName\":\"Ann\","
                + "\"facebookUid\":99,\"dateOfBirth\":\"1980-05-17T00:00:00.000+0000\"}", User.class));
        session.setUserSubscription(MAPPER.readValue("{\"validUntil\":\"2015-01-01T00:00:00.000+0000\","
                + "\"highestSoundQuality\":\"LOSSLESS\",\"subscription\":{\"id\":2,\"type\":\"basic\"}}",
                UserSubscription.class));

        // Every value asserted below must come back from preferences, because the instance that
        // was given the values has been discarded.
        UserSession restored = restart();

        assertTrue(restored.isLoggedIn());
        assertEquals(42, restored.getLogin().getUserId());
        assertEquals("s-1", restored.getLogin().getSessionId());
        assertEquals("NO", restored.getLogin().getCountryCode());
        assertEquals(LoginKind.AUTO_LOGIN_SPID, restored.getLoginKind());
        assertEquals(3, restored.getSession().getPartnerId());
        assertEquals(7, restored.getSession().getClient().getId());
        assertEquals("dev-1", restored.getSession().getClient().getUniqueKey());
        assertTrue(restored.getSession().getClient().isAuthorizedForOffline());
        // 1420070400000 ms is 2015-01-01T00:00:00Z, the lastLogin string, so the date survives the
        // round trip through preferences.
        assertEquals(1420070400000L, restored.getSession().getClient().getLastLogin().getTime());
        assertEquals(42L, restored.getUser().getId());
        assertEquals(99L, restored.getUser().getFacebookUid());
        assertEquals("Ann", restored.getUser().getDisplayName(null));
        // 327369600000 ms is 1980-05-17 at UTC midnight: 315532800 s for 1980-01-01 plus 137 days
        // of 86400 s.
        assertEquals(327369600000L, restored.getUser().getDateOfBirth().getTime());
        assertTrue(restored.getUserSubscription().isBasicSubscription());
        assertTrue(restored.getUserSubscription().isHifiAvailable());
        assertEquals(1420070400000L, restored.getUserSubscription().getValidUntil().getTime());
    }

    @Test
    public void aLoginKeptOnlyInMemoryIsGoneOnTheNextStart() throws Exception {
        // With false nothing is written, so the restart finds no login and falls back to
        // SHOW_LOGIN.
        UserSession.getInstance().setLogin(login(Login.LOGIN_TYPE_USERNAME), false);

        UserSession restored = restart();

        assertNull(restored.getLogin());
        assertTrue(restored.isLoggedOut());
        assertEquals(LoginKind.SHOW_LOGIN, restored.getLoginKind());
    }

    @Test
    public void oldLayoutStartsLoggedOutAndGivesTheOldLoginKindOnce() throws Exception {
        // Seeds preferences directly, bypassing UserSession, with the older layout's keys and a
        // session id.
        SecurePreferences.getInstance()
                .putString("profile_session_id", "old")
                .putBoolean("profile_spid_login", true)
                .putString(Login.KEY_SESSION_ID, "s-1")
                .apply();

        UserSession session = restart();

        assertTrue(session.isLoggedOut());
        assertNull(session.getLogin());
        assertTrue(session.isOldLoginDataPresent());
        // The first call reports the SPID auto login taken from profile_spid_login, and the second
        // falls back to SHOW_LOGIN, so the old kind is reported only once.
        assertEquals(LoginKind.AUTO_LOGIN_SPID, session.getLoginKind());
        assertEquals(LoginKind.SHOW_LOGIN, session.getLoginKind());

        // As AuthorizationFactory.onLoggedIn: the old keys go out with the new login's apply.
        session.clearOldLoginData();
        // Order matters: the old keys are cleared first so that the removal is still pending when
        // this persisted login applies. A restart then sees only the new username login.
        session.setLogin(login(Login.LOGIN_TYPE_USERNAME), true);
        assertFalse(session.isOldLoginDataPresent());
        assertEquals(LoginKind.AUTO_LOGIN_USERNAME, restart().getLoginKind());
    }

    @Test
    public void loginKindFollowsTheLoginType() throws Exception {
        String[] types = {Login.LOGIN_TYPE_FACEBOOK, Login.LOGIN_TYPE_SPID, Login.LOGIN_TYPE_TOKEN,
                Login.LOGIN_TYPE_TWITTER, Login.LOGIN_TYPE_USERNAME, "other"};
        LoginKind[] kinds = {LoginKind.AUTO_LOGIN_FACEBOOK, LoginKind.AUTO_LOGIN_SPID, LoginKind.AUTO_LOGIN_TOKEN,
                LoginKind.AUTO_LOGIN_TWITTER, LoginKind.AUTO_LOGIN_USERNAME, LoginKind.SHOW_LOGIN};

        // The two arrays run in parallel, and "other" matches no known type, so it must map to
        // SHOW_LOGIN. Each round replaces the in-memory login of the same instance.
        for (int i = 0; i < types.length; i++) {
            UserSession.getInstance().setLogin(login(types[i]), false);
            // The type is passed as the message, so a failure names the type that mapped wrongly.
            assertEquals(types[i], kinds[i], UserSession.getInstance().getLoginKind());
        }
    }

    @Test
    public void logOutKeepsTheLoginAndUsernameButNotThePassword() throws Exception {
        UserSession.getInstance().setLogin(login(Login.LOGIN_TYPE_USERNAME), true);
        UserSession.getInstance().setAppMode(AppMode.LOGGED_IN);
        CredentialsUtil.save(CredentialsUtil.KEY_USERNAME, "a@b.c");
        CredentialsUtil.save(CredentialsUtil.KEY_PASSWORD, "secret");

        // What MiscFactory.LogOutTask.onPostExecute clears.
        UserSession.getInstance().setAppMode(AppMode.LOGGED_OUT);
        CredentialsUtil.remove(CredentialsUtil.KEY_PASSWORD);

        UserSession restored = restart();

        assertTrue(restored.isLoggedOut());
        assertEquals("s-1", restored.getLogin().getSessionId());
        assertEquals(LoginKind.AUTO_LOGIN_USERNAME, restored.getLoginKind());
        assertEquals("a@b.c", CredentialsUtil.get(CredentialsUtil.KEY_USERNAME));
        // Only the password key is gone; the username stays in the credential store.
        assertNull(CredentialsUtil.get(CredentialsUtil.KEY_PASSWORD));
    }
}
