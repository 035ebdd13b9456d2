/*
 * Checks two account rules against a loopback HTTP server that answers every call with 401 and a
 * JSON error body the test sets. Before each test the three singletons' instance fields are
 * cleared and the app's server setting is pointed at this server; after each test the server stops
 * and the setting is removed. refusedLoginMessage drives a username login through
 * AuthorizationFactory and waits until either a new login-failed dialog shows or the listener
 * hears of an invalid subscription. The handler test builds RestErrors by hand, calls
 * InvalidSessionHandler directly and counts the broadcasts it sends.
 */
package com.sellenia.wamp;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.FragmentActivity;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sellenia.wamp.core.Config;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.enums.AppMode;
import com.sellenia.wamp.factory.AuthorizationFactory;
import com.sellenia.wamp.interfaces.ILoginFragmentActivity;
import com.sellenia.wamp.model.Login;
import com.sellenia.wamp.rest.InvalidSessionHandler;
import com.sellenia.wamp.rest.RestError;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.converter.JacksonConverter;
import retrofit.mime.TypedByteArray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The rules the account jobs rest on: which message a refused login shows for each sub-status, and
 * how the invalid-session handler keeps and announces an expired session.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {

    /** A loopback server that answers every call with one error body. */
    private HttpServer refusing;
    /**
     * Written on the test thread and read on the server's handler thread, hence volatile; it is
     * set before each login so that the next answer carries it.
     */
    private volatile String errorBody;

    @Before
    public void fresh() throws Exception {
        // Nulls each class's static instance field, so this test doesn't reuse objects an earlier
        // test in the same class loader left there, such as a kept login or a kept expired
        // session.
        for (Class<?> type : new Class<?>[]{UserSession.class, InvalidSessionHandler.class, AuthorizationFactory.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Port 0 lets the system pick a free loopback port; a backlog of 0 takes the default.
        refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The context "/" matches every path, so each call, whatever its endpoint, gets status 401
        // and the current errorBody with its exact byte length.
        refusing.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = errorBody.getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(401, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        refusing.start();
        // Points the app at this server, using the port the system chose.
        System.setProperty(Config.SERVER_PROPERTY, "http://127.0.0.1:" + refusing.getAddress().getPort());
    }

    @After
    public void stop() {
        // A delay of 0 closes the server at once.
        refusing.stop(0);
        System.clearProperty(Config.SERVER_PROPERTY);
    }

    /**
     * Records only the two outcomes the tests check; the other callbacks do nothing.
     */
    private static class Listener implements ILoginFragmentActivity {
        boolean invalidSubscription;
        boolean loggedIn;

        @Override public void onInvalidSubscription() { invalidSubscription = true; }
        @Override public void onLoggedIn() { loggedIn = true; }
        @Override public void onLoginWithToken(String token) { }
        @Override public void onShowLogin() { }
        @Override public void onShowSignup() { }
    }

    /** The message a username login refused with this sub-status shows (null: no dialog). */
    private String refusedLoginMessage(int subStatus, Listener listener) {
        // Sub-status 3001, for example, gives
        // {"status":401,"subStatus":3001,"userMessage":"refused"}.
        errorBody = "{\"status\":401,\"subStatus\":" + subStatus + ",\"userMessage\":\"refused\"}";
        // A bare set-up activity, used only to lend its fragment manager to the login job.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Dialogs from earlier calls stay in Robolectric's list, so only a dialog shown after this
        // count can answer this login.
        final int dialogsBefore = org.robolectric.shadows.ShadowDialog.getShownDialogs().size();
        AuthorizationFactory.getInstance().loginWithUsernameAsync("ann", "pw", activity.getSupportFragmentManager(), listener);
        final List<String> shown = new ArrayList<>();
        final Listener calledBack = listener;
        AppRun.waitFor("the login is answered", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<Dialog> dialogs = org.robolectric.shadows.ShadowDialog.getShownDialogs();
                Dialog dialog = dialogs.isEmpty() ? null : dialogs.get(dialogs.size() - 1);
                // The newest dialog counts once it is showing and carries the login_failed text;
                // its texts are kept in view-tree order.
                if (dialogs.size() > dialogsBefore && dialog.isShowing()) {
                    List<String> texts = AppRun.texts(dialog.getWindow().getDecorView());
                    if (texts.contains(App.getInstance().getString(R.string.login_failed))) {
                        shown.addAll(texts);
                        return true;
                    }
                }
                // Otherwise the wait ends when the login job reports an invalid subscription,
                // which leaves shown empty.
                return calledBack.invalidSubscription;
            }
        });
        AppRun.settle();
        // The message is the next-to-last text in tree order: for a dialog reading title, message
        // and one button, that is the message. With no dialog the result is null.
        return shown.isEmpty() ? null : shown.get(shown.size() - 2);
    }

    private static String format(int resId) {
        // Fills the format string's argument with the app name, as the messages of these
        // sub-statuses take it.
        return App.getInstance().getString(resId, App.getInstance().getString(R.string.app_name));
    }

    @Test
    public void aRefusedLoginShowsTheMessageOfItsSubStatus() {
        assertEquals(App.getInstance().getString(R.string.login_response_wrong_credentials), refusedLoginMessage(3001, new Listener()));
        assertEquals(format(R.string.login_response_subscription_not_allowed_format), refusedLoginMessage(5003, new Listener()));
        assertEquals(format(R.string.login_response_client_not_allowed_on_music_package_format), refusedLoginMessage(5001, new Listener()));
        assertEquals(format(R.string.login_response_music_package_subscription_expired_format), refusedLoginMessage(3006, new Listener()));
        assertEquals(format(R.string.login_response_facebook_login_failed_format), refusedLoginMessage(3004, new Listener()));
        assertEquals(format(R.string.login_response_spid_login_failed_format), refusedLoginMessage(3002, new Listener()));
        // A sub-status outside the listed ones, such as 999, is expected to show the unknown-error
        // text.
        assertEquals(App.getInstance().getString(R.string.login_response_unknown_error), refusedLoginMessage(999, new Listener()));
        // None of the refused logins may leave a login in the session.
        assertNull(UserSession.getInstance().getLogin());
    }

    @Test
    public void aMissingSubscriptionGoesToTheActivityInsteadOfADialog() {
        Listener listener = new Listener();
        // 5002 ends the wait through the listener, so no dialog text is returned.
        assertNull(refusedLoginMessage(5002, listener));
        assertTrue(listener.invalidSubscription);
        assertFalse(listener.loggedIn);
    }

    private static RestError error(int subStatus) {
        String body = "{\"status\":401,\"subStatus\":" + subStatus + ",\"userMessage\":\"x\"}";
        // A 401 response with a JSON body, built without any server; the Jackson converter reads
        // it as a RestError, in the shape a refused Retrofit call reaches the app.
        Response response = new Response("http://127.0.0.1/v1/x", 401, "error", Collections.<Header>emptyList(),
                new TypedByteArray("application/json", body.getBytes()));
        return new RestError(RetrofitError.httpError("http://127.0.0.1/v1/x", response,
                new JacksonConverter(new ObjectMapper()), RestError.class));
    }

    @Test
    public void theInvalidSessionHandlerKeepsTheFirstExpiredSessionAndAnnouncesItOnce() throws Exception {
        final List<Intent> announced = new ArrayList<>();
        // Collects every ACTION_INVALID_SESSION broadcast sent through the app context.
        App.getInstance().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced.add(intent);
            }
        }, new IntentFilter(InvalidSessionHandler.ACTION_INVALID_SESSION));
        InvalidSessionHandler handler = InvalidSessionHandler.getInstance();

        // Nobody logged in: every error counts as dealt with, nothing is kept.
        assertTrue(handler.handleException(error(RestError.SUB_STATUS_INVALID_SESSION_ID)));
        assertNull(handler.getException());

        // A minimal login, so that the handler sees a logged-in user.
        Login login = new ObjectMapper().readValue("{\"userId\":42,\"sessionId\":\"s-1\",\"countryCode\":\"NO\"}", Login.class);
        UserSession.getInstance().setLogin(login, true);
        UserSession.getInstance().setAppMode(AppMode.LOGGED_IN);

        // Another error is left to the caller.
        assertFalse(handler.handleException(error(RestError.SUB_STATUS_NOT_FOUND)));

        RestError expired = error(RestError.SUB_STATUS_INVALID_SESSION_ID);
        assertTrue(handler.handleException(expired));
        // A second expired session is also dealt with, but must neither replace the kept error nor
        // be announced again.
        assertTrue(handler.handleException(error(RestError.SUB_STATUS_INVALID_SESSION_ID)));
        // Broadcasts are delivered on the main looper, so it runs before they are counted.
        AppRun.settle();
        assertSame(expired, handler.getException());
        assertEquals(1, announced.size());

        // After clearing, nothing is kept, and other errors still go back to the caller.
        handler.clearException();
        assertNull(handler.getException());
        assertFalse(handler.handleException(error(RestError.SUB_STATUS_NOT_FOUND)));
    }
}
