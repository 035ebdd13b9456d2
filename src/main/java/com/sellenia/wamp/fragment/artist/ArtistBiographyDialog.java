/*
 * Shows an artist's name and biography in a Material dialog. showInstance creates the dialog from
 * an Artist packed into the arguments bundle, unless one is already registered under TAG.
 * onCreateDialog builds the dialog, binds its custom view's text views and calls loadData, which
 * sets the name at once and fetches the biography on an IO thread. The result arrives on the main
 * thread, is stored in mArtistBiography and rendered by setContent; errors show a network or
 * no-biography message instead. onDestroy cancels a fetch that is still running.
 */
package com.sellenia.wamp.fragment.artist;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sellenia.wamp.R;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.factory.ArtistFactory;
import com.sellenia.wamp.misc.Utils;
import com.sellenia.wamp.model.Artist;
import com.sellenia.wamp.model.ArtistBiography;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.util.StringUtils;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ArtistBiographyDialog extends DialogFragment {
    public static final String TAG = ArtistBiographyDialog.class.getSimpleName();

    @InjectView(R.id.artistName)
    TextView mArtistNameTextView;
    @InjectView(R.id.artistBiography)
    TextView mArtistBiographyTextView;

    /**
     * Last biography received; it stays null until onNext runs, and setContent then shows the
     * no-biography text.
     */
    private ArtistBiography mArtistBiography;
    private Subscription mSubscription;

    /**
     * Rendered text, rebuilt by setContent only while it is empty, so later calls reuse the text
     * already built.
     */
    private SpannableStringBuilder mSpannableBiography = new SpannableStringBuilder();

    public static ArtistBiographyDialog newInstance(Artist artist) {
        ArtistBiographyDialog fragment = new ArtistBiographyDialog();
        Bundle bundle = new Bundle();

        Artist.toBundle(bundle, artist);
        fragment.setArguments(bundle);

        return fragment;
    }

    public static void showInstance(FragmentManager fm, Artist artist) {
        // The TAG lookup stops a second dialog from being shown while one is attached to this
        // manager; in that case the existing dialog is kept even when artist differs.
        ArtistBiographyDialog fragment = (ArtistBiographyDialog) fm.findFragmentByTag(TAG);

        if (fragment == null) {
            fragment = newInstance(artist);
            fragment.show(fm, TAG);
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                .iconRes(R.drawable.ic_dialog_bio)
                .title(R.string.biography)
                .customView(R.layout.artist_biography, true)
                .positiveText(R.string.close);

        MaterialDialog dialog = builder.build();
        // Binding has to come before loadData, because loadData writes mArtistNameTextView
        // immediately and its callbacks write mArtistBiographyTextView.
        ButterKnife.inject(this, dialog.getCustomView());
        loadData();

        return dialog;
    }

    private void loadData() {
        // Without arguments nothing is fetched and both text views keep their layout contents.
        if (getArguments() != null) {
            Artist artist = Artist.fromBundle(getArguments());

            mArtistNameTextView.setText(artist.getArtistName());

            // The subscription is kept so that onDestroy can cancel the request.
            mSubscription = ArtistFactory
                    .getInstance()
                    .getBioObservable(artist.getArtistId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<ArtistBiography>() {
                        @Override
                        public void onNext(ArtistBiography artistBiography) {
                            mArtistBiography = artistBiography;

                            setContent();
                        }

                        @Override
                        public void onError(RestError e) {
                            super.onError(e);

                            // Network failures get their own message; any other error shows the
                            // same text as a missing biography.
                            if (e.isNetworkError()) {
                                mArtistBiographyTextView.setText(R.string.network_error);
                            } else {
                                mArtistBiographyTextView.setText(R.string.no_artist_biography);
                            }
                        }
                    });
        }
    }

    private void setContent() {
        // Only an empty builder is rebuilt. If the converted biography is non-empty and a source
        // name exists, two newlines and artist_review_from formatted with that name are appended.
        // Converted text that is empty gets no attribution, so it still counts as empty in the
        // check below.
        if (mSpannableBiography.toString().equals("")) {
            if (mArtistBiography != null && mArtistBiography.getBiography() != null) {
                mSpannableBiography = Utils.getSpannableString(mArtistBiography.getBiography(), getActivity());

                if (!mSpannableBiography.toString().equals("") && mArtistBiography.getSourceName() != null) {
                    mSpannableBiography
                            .append("\n\n")
                            .append(StringUtils.format(R.string.artist_review_from, mArtistBiography.getSourceName()));
                }
            }
        }

        // Falls back to the no-biography string when nothing was received or the built text is
        // empty.
        if (mArtistBiography == null || mSpannableBiography == null || mSpannableBiography.toString().equals("")) {
            mArtistBiographyTextView.setText(R.string.no_artist_biography);
        } else {
            mArtistBiographyTextView.setText(mSpannableBiography);
            // LinkMovementMethod makes link spans in the biography respond to taps.
            mArtistBiographyTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unsubscribing stops onNext and onError from writing to views after the fragment is
        // destroyed.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }

    @Override
    public void onDestroyView() {
        // With a retained instance, clearing the dismiss message before super.onDestroyView keeps
        // the dialog from being dismissed when its view is torn down during a configuration
        // change.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }
}
