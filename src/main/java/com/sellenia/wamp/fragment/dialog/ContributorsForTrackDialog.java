/*
 * Shows who contributed to one track, grouped by role. The track id comes in through the
 * arguments. onCreateDialog inflates a layout holding a progress bar, a list and an info text,
 * then loads the contributors on an I/O thread and delivers the results on the main thread. The
 * progress bar is hidden however the load ends. A non-empty result fills the list, while an empty
 * result or an error shows a message in the info text. onDestroyView cancels the load so that no
 * callback reaches the views after they are gone.
 */
package com.sellenia.wamp.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sellenia.wamp.R;
import com.sellenia.wamp.adapter.ContributorArrayAdapter;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.enums.ContributorRole;
import com.sellenia.wamp.factory.TrackFactory;
import com.sellenia.wamp.model.Contributor;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.util.LinkedMultiMap;

import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

public class ContributorsForTrackDialog extends DialogFragment {
    public static final String TAG = ContributorsForTrackDialog.class.getSimpleName();
    public static final String ARG_TRACK_ID = "trackId";

    /**
     * Zero when the arguments are absent or lack the key, and that zero is still the id requested.
     */
    private int mTrackId;
    private Subscription mSubscription;

    public static ContributorsForTrackDialog newInstance(int trackId) {
        ContributorsForTrackDialog fragment = new ContributorsForTrackDialog();

        Bundle args = new Bundle();
        args.putInt(ARG_TRACK_ID, trackId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTrackId = getArguments().getInt(ARG_TRACK_ID);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.keyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes the search and menu keys; all other keys fall through to
                // default handling.
                if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU) {
                    return true;
                }
                return false;
            }
        });

        builder.title(getActivity().getString(R.string.track_info));
        builder.negativeText(R.string.close);
        builder.callback(new MaterialDialog.ButtonCallback() {

            @Override
            public void onNegative(MaterialDialog dialog) {
                super.onNegative(dialog);
                // Dismissing through the fragment removes it together with its dialog.
                dismiss();
            }
        });

        // Inflated without a parent because the dialog itself places it as the custom view.
        FrameLayout frameLayout = (FrameLayout) LayoutInflater.from(getActivity()).
                inflate(R.layout.dialog_track_info, null);
        final ProgressBar progressBar = (ProgressBar) frameLayout.findViewById(R.id.progressBar);
        final ListView listView = (ListView) frameLayout.findViewById(R.id.listView);
        final TextView infoText = (TextView) frameLayout.findViewById(R.id.infoText);

        progressBar.setVisibility(View.VISIBLE);

        final ContributorArrayAdapter contributorArrayAdapter = new ContributorArrayAdapter(getActivity());
        listView.setAdapter(contributorArrayAdapter);
        // false tells the builder not to wrap the layout in a scroll view, leaving scrolling to
        // the list inside it.
        builder.customView(frameLayout, false);

        // The request starts each time the dialog is built, and the subscription is kept so
        // onDestroyView can cancel it.
        mSubscription = TrackFactory.getInstance()
                .getContributorsForTrackObservable(mTrackId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate(new Action0() {

                    @Override
                    public void call() {
                        progressBar.setVisibility(View.GONE);
                    }
                })
                .subscribe(new BaseObserver<List<Contributor>>() {

                    @Override
                    public void onError(RestError e) {
                        super.onError(e);
                        // An error replaces the pending list with the network-error text.
                        infoText.setText(R.string.network_error);
                        infoText.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onNext(List<Contributor> contributors) {
                        // A null list is treated the same as an empty one.
                        if (contributors != null && !contributors.isEmpty()) {
                            // Each contributor's name is put under its role, and the filled map is
                            // handed to the adapter in one call.
                            LinkedMultiMap<ContributorRole, String> contributorsMap = new LinkedMultiMap<ContributorRole, String>();
                            for (Contributor contributor : contributors) {
                                contributorsMap.putSingle(contributor.getRole(), contributor.getName());
                            }
                            // The list is made visible only when there are contributors to show.
                            listView.setVisibility(View.VISIBLE);
                            contributorArrayAdapter.set(contributorsMap);
                        } else {
                            infoText.setText(R.string.no_track_info_available);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }
                });

        return builder.show();
    }

    @Override
    public void onDestroyView() {
        // Same retained-instance handling as in the playlist dialog: the dismiss message is
        // cleared so tearing down the view does not dismiss the kept dialog.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        // Setting the field to null after unsubscribing keeps a later onDestroyView from
        // unsubscribing a second time.
        if (mSubscription != null) {
            mSubscription.unsubscribe();
            mSubscription = null;
        }
        super.onDestroyView();
    }
}
