package com.sellenia.wamp.fragment.upgrade;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.sellenia.wamp.R;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.factory.NavigationFactory;
import com.sellenia.wamp.module.PropertiesModule;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.util.CredentialsUtil;
import com.sellenia.wamp.util.ToastUtils;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Full-screen prompt shown to basic subscribers in place of a premium feature (offline mode,
 * offline content, friends, radio). "Upgrade" opens the subscription offerings page in the in-app
 * browser; "Not now" only closes the prompt. The subscription check itself stays with the callers.
 */
public class UpgradeFullscreenDialog extends DialogFragment implements View.OnClickListener {
    public static final String TAG = UpgradeFullscreenDialog.class.getSimpleName();

    private View mUpgradeButton;
    private View mCloseButton;

    /**
     * Shown on the activity's fragment manager, once: a prompt already showing is left as is. A
     * context that is no FragmentActivity has no fragment manager to show it on.
     */
    public static void show(Context context) {
        if (context instanceof FragmentActivity) {
            FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();

            if (fragmentManager.findFragmentByTag(TAG) == null) {
                new UpgradeFullscreenDialog().show(fragmentManager, TAG);
            }
        }
    }

    /**
     * Fetches the offerings URL for the logged-in user and opens it in the in-app browser. Shared
     * with UpgradeOverlayFragment.
     */
    static void showOfferings(final FragmentActivity activity) {
        PropertiesModule.getInstance().getOfferingsUrl(CredentialsUtil.get(CredentialsUtil.KEY_TOKEN))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<String>() {
                    @Override
                    public void onNext(String url) {
                        super.onNext(url);

                        if (url != null && !url.isEmpty()) {
                            NavigationFactory.getInstance().showBrowser(url, activity);
                        }
                    }

                    @Override
                    public void onError(RestError e) {
                        super.onError(e);
                        ToastUtils.show(R.string.network_error, Toast.LENGTH_SHORT);
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Covers the whole screen, without a dialog title or frame.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.upgrade_fullscreen_dialog, container, false);

        mUpgradeButton = view.findViewById(R.id.upgradeButton);
        mCloseButton = view.findViewById(R.id.closeButton);

        mUpgradeButton.setOnClickListener(this);
        mCloseButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.equals(mUpgradeButton)) {
            showOfferings(getActivity());
        }

        dismiss();
    }
}
