/*
 * Binds LoginFragment's views and click handlers to a given view tree, and later clears them.
 * inject looks up each required view by resource id and casts it into the matching target field.
 * For the buttons it also attaches a debouncing click listener that calls back into the target,
 * and reset nulls the same nine fields. The two Facebook views share one handler and the two Spid
 * views share another, so either size of button starts the same flow.
 */
package com.sellenia.wamp.fragment.login;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.sellenia.wamp.R;

/**
 * T is bounded by LoginFragment so the injector can write that class's protected fields directly,
 * which Java allows because both classes sit in the same package.
 */
public class LoginFragment$$ViewInjector<T extends LoginFragment> implements ButterKnife.Injector<T> {
    /**
     * source is the view tree to search, and finder knows how to look inside it. findRequiredView
     * throws when an id is absent, naming the field and method in its message, so a layout that
     * lacks any of these nine ids cannot be injected.
     */
    @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
        // One local is reused for every lookup; each listener captures target rather than view, so
        // reassigning view does not change the listeners already attached.
        View view;
        view = finder.findRequiredView(source, R.id.facebookLoginButton, "field 'mFacebookLoginButton' and method 'facebookLoginButtonClicked'");
        target.mFacebookLoginButton = finder.castView(view, R.id.facebookLoginButton, "field 'mFacebookLoginButton'");
        // A DebouncingOnClickListener filters out rapid repeat clicks, so a quick double tap does
        // not call the handler twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(
            View p0
                    ) {
                target.facebookLoginButtonClicked();
            }
        });
        view = finder.findRequiredView(source, R.id.twitterLoginButton, "field 'mTwitterLoginButton' and method 'twitterLoginButtonClicked'");
        target.mTwitterLoginButton = finder.castView(view, R.id.twitterLoginButton, "field 'mTwitterLoginButton'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(
            View p0
                    ) {
                target.twitterLoginButtonClicked();
            }
        });
        view = finder.findRequiredView(source, R.id.spidLoginButton, "field 'mSpidLoginButton' and method 'spidLoginButtonClicked'");
        target.mSpidLoginButton = finder.castView(view, R.id.spidLoginButton, "field 'mSpidLoginButton'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(
            View p0
                    ) {
                target.spidLoginButtonClicked();
            }
        });
        // The username and password fields get no listener here; LoginFragment attaches its own
        // text watcher and key listener to them.
        view = finder.findRequiredView(source, R.id.username, "field 'mUsernameView'");
        target.mUsernameView = finder.castView(view, R.id.username, "field 'mUsernameView'");
        view = finder.findRequiredView(source, R.id.password, "field 'mPasswordView'");
        target.mPasswordView = finder.castView(view, R.id.password, "field 'mPasswordView'");
        view = finder.findRequiredView(source, R.id.loginButton, "field 'mLoginButton' and method 'loginButtonClicked'");
        target.mLoginButton = finder.castView(view, R.id.loginButton, "field 'mLoginButton'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(
            View p0
                    ) {
                target.loginButtonClicked();
            }
        });
        // The forgotten-password link is bound as a field only, because LoginFragment sets its
        // click listener per country.
        view = finder.findRequiredView(source, R.id.forgottenPassword, "field 'mForgottenPasswordView'");
        target.mForgottenPasswordView = finder.castView(view, R.id.forgottenPassword, "field 'mForgottenPasswordView'");
        // This is the second binding of facebookLoginButtonClicked, for the small variant of the
        // button.
        view = finder.findRequiredView(source, R.id.facebookLoginButtonSmall, "field 'mFacebookLoginButtonSmall' and method 'facebookLoginButtonClicked'");
        target.mFacebookLoginButtonSmall = finder.castView(view, R.id.facebookLoginButtonSmall, "field 'mFacebookLoginButtonSmall'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(
            View p0
                    ) {
                target.facebookLoginButtonClicked();
            }
        });
        view = finder.findRequiredView(source, R.id.spidLoginButtonSmall, "field 'mSpidLoginButtonSmall' and method 'spidLoginButtonClicked'");
        target.mSpidLoginButtonSmall = finder.castView(view, R.id.spidLoginButtonSmall, "field 'mSpidLoginButtonSmall'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(
            View p0
                    ) {
                target.spidLoginButtonClicked();
            }
        });
    }

    /**
     * Clears every field that inject set; listeners already attached to the views are not removed
     * here.
     */
    @Override public void reset(T target) {
        target.mFacebookLoginButton = null;
        target.mTwitterLoginButton = null;
        target.mSpidLoginButton = null;
        target.mUsernameView = null;
        target.mPasswordView = null;
        target.mLoginButton = null;
        target.mForgottenPasswordView = null;
        target.mFacebookLoginButtonSmall = null;
        target.mSpidLoginButtonSmall = null;
    }
}
