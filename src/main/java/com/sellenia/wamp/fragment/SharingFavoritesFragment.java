/*
 * Loads the user's favorite sharing on each resume and lists it as a share-all item, a section
 * item and four category items that are enabled only while some category is shared. A tap toggles
 * the item, changes the local Sharing through setSpecificSharing, sends the whole Sharing to the
 * server and undoes the change if that request fails. setSharing rebuilds every list item from a
 * Sharing, and the share-all case of setSpecificSharing calls it as well. mSharing must therefore
 * be loaded before any click.
 */
package com.sellenia.wamp.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.adapter.SettingsItemArrayAdapter;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.enums.SettingsItemType;
import com.sellenia.wamp.model.SettingsItem;
import com.sellenia.wamp.model.Sharing;
import com.sellenia.wamp.module.UserModule;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.util.PlaceholderUtils;
import com.sellenia.wamp.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Shows the user's sharing settings for favorites as a list of checkable items and sends changes to the server.
 */
public class SharingFavoritesFragment extends BaseFragment {

    public final static String TAG = SharingFavoritesFragment.class.getSimpleName();
    private ListView mListView;
    private Subscription mSubscription;
    private Sharing mSharing;
    private SettingsItemArrayAdapter<SettingsItem> mSettingsItemsAdapter;


    /**
     * Returns the fragment already registered under TAG, or a new one that is not yet added to any
     * manager.
     */
    public static SharingFavoritesFragment getInstance(FragmentManager fragmentManager) {
        SharingFavoritesFragment sharingFavoritesFragment =
                (SharingFavoritesFragment) fragmentManager.findFragmentByTag(TAG);

        if (sharingFavoritesFragment == null) {
            sharingFavoritesFragment = SharingFavoritesFragment.newInstance();
        }

        return sharingFavoritesFragment;
    }

    public static SharingFavoritesFragment newInstance() {
        return new SharingFavoritesFragment();
    }

    public SharingFavoritesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs on every resume, so the list is refreshed each time the fragment returns. Each
        // run replaces mSubscription, and onDestroy cancels only the latest one.
        mSubscription = UserModule.getInstance()
                .getSharing()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<Sharing>() {
                    @Override
                    public void onNext(Sharing sharing) {
                        setSharing(sharing);
                    }

                    @Override
                    public void onError(RestError e) {
                        super.onError(e);
                        // On failure a network error placeholder is shown for the list.
                        new PlaceholderUtils.Builder(mListView, mPlaceholderContainer)
                                .setText(R.string.network_error)
                                .setIcon('i')
                                .show();
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }

    /**
     * Toggles the clicked sharing setting and sends the updated sharing to the server, reverting the change on error.
     *
     * @param adapterView The AdapterView where the click happened.
     * @param view The view within the AdapterView that was clicked (this will be a view provided by the adapter)
     * @param position The position of the view in the adapter.
     * @param id The row id of the item that was clicked.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, final View view, int position, long id) {
        // Positions follow the order built in setSharing: 0 is share-all, 1 is the section, and 2
        // to 5 are albums, artists, playlists and tracks.
        final SettingsItem settingsItem = mSettingsItemsAdapter.getItem(position);
        // Items that are not checkable keep their state, yet the update below is still sent.
        if (settingsItem.isCheckable()) {
            settingsItem.toggleCheckedState();
        }

        // This is the state after the toggle, and it is the value written to mSharing.
        final boolean isChecked = settingsItem.getCheckedState();
        // The categories as they were before the click, for the undo of the share-all item.
        final Sharing previousSharing = new Sharing();
        // The four flags are copied instead of keeping the reference, because setSpecificSharing
        // changes mSharing in place.
        previousSharing.setFavoriteAlbums(mSharing.isFavoriteAlbums());
        previousSharing.setFavoriteArtists(mSharing.isFavoriteArtists());
        previousSharing.setFavoritePlaylists(mSharing.isFavoritePlaylists());
        previousSharing.setFavoriteTracks(mSharing.isFavoriteTracks());
        setSpecificSharing(settingsItem, isChecked);

        // The whole Sharing is sent, not only the changed field. Success needs no handling because
        // the list already shows the new state.
        UserModule.getInstance()
                .getUpdateSharingObservable(mSharing)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<Response>() {
                    @Override
                    public void onError(RestError e) {
                        super.onError(e);

                        // The toast appears only for network errors, while the undo below runs for
                        // every error.
                        if (e.isNetworkError()) {
                            ToastUtils.showNetworkError();
                        }

                        // The undo mirrors the click: toggle back, then write the opposite value.
                        // The share-all item puts back the categories shared before the click
                        // and rebuilds the list from them.
                        if (settingsItem.isCheckable()) {
                            settingsItem.toggleCheckedState();
                        }

                        // Share-all is undone from the copy instead of by writing the opposite
                        // value. setAll takes one value for the whole Sharing, so it could not
                        // bring back a mix such as albums shared and the rest not, while the copy
                        // restores that exact mix. setSharing also makes the copy the new
                        // mSharing.
                        if (settingsItem.getSettingsItemType() == SettingsItemType.SHARE_MY_FAVORITES) {
                            setSharing(previousSharing);
                        } else {
                            // A category is reverted by writing the opposite value: checking
                            // tracks sends true, and on failure tracks is set back to false. The
                            // revert is tagged in analytics as well.
                            setSpecificSharing(settingsItem, !isChecked);
                        }
                        mSettingsItemsAdapter.notifyDataSetChanged();
                    }
                });

        // Refreshes at once with the new state, before the server answers.
        mSettingsItemsAdapter.notifyDataSetChanged();
    }

    private void initView() {
        // Setup the ListView and its adapter
        mListView = (ListView) getView().findViewById(R.id.listView);
        mSettingsItemsAdapter = new SettingsItemArrayAdapter<>(getActivity());
        mListView.setAdapter(mSettingsItemsAdapter);
        // The fragment itself handles the clicks through onItemClick.
        mListView.setOnItemClickListener(this);
        mListView.setDivider(null);
    }

    /**
     * Sets the user <code>Sharing</code> model object for setting the appropriate checked states for the checkable
     * list items.
     *
     * @param sharing The user <code>Sharing</code> model object.
     */
    public void setSharing(Sharing sharing) {
        // Keep a local copy of the sharing so we have access to it when the checked state changes
        mSharing = sharing;

        // Share-all shows as checked when any category is shared. With only playlists shared it is
        // checked and all four category items are enabled; with none shared the category items are
        // shown disabled.
        boolean isGlobalChecked =
                sharing.isFavoriteAlbums()
                        || sharing.isFavoriteArtists()
                        || sharing.isFavoritePlaylists()
                        || sharing.isFavoriteTracks();

        List<SettingsItem> settingsItems = new ArrayList<>();

        settingsItems.add(new SettingsItem.Builder(getActivity(), SettingsItemType.SHARE_MY_FAVORITES)
                .setTitle(R.string.share_my_favorites)
                .setCheckedState(isGlobalChecked)
                .build());
        settingsItems.add(new SettingsItem.Builder(getActivity(), SettingsItemType.SECTION).build());
        settingsItems.add(new SettingsItem.Builder(getActivity(), SettingsItemType.SHARING_FAVORITE_ALBUMS)
                .setTitle(R.string.share_all_albums)
                .setCheckedState(sharing.isFavoriteAlbums())
                .setEnabled(isGlobalChecked)
                .build());
        settingsItems.add(new SettingsItem.Builder(getActivity(), SettingsItemType.SHARING_FAVORITE_ARTISTS)
                .setTitle(R.string.share_all_artists)
                .setCheckedState(sharing.isFavoriteArtists())
                .setEnabled(isGlobalChecked)
                .build());
        settingsItems.add(new SettingsItem.Builder(getActivity(), SettingsItemType.SHARING_FAVORITE_PLAYLISTS)
                .setTitle(R.string.share_all_playlists)
                .setCheckedState(sharing.isFavoritePlaylists())
                .setEnabled(isGlobalChecked)
                .build());
        settingsItems.add(new SettingsItem.Builder(getActivity(), SettingsItemType.SHARING_FAVORITE_TRACKS)
                .setTitle(R.string.share_all_tracks)
                .setCheckedState(sharing.isFavoriteTracks())
                .setEnabled(isGlobalChecked)
                .build());

        // Clearing first keeps repeated calls from stacking a second copy of the items.
        mSettingsItemsAdapter.clear();
        mSettingsItemsAdapter.add(settingsItems);
        mSettingsItemsAdapter.notifyDataSetChanged();
        // This also hides an error placeholder left by an earlier failed load.
        PlaceholderUtils.hide(mListView, mPlaceholderContainer);
    }

    private void setSpecificSharing(SettingsItem settingsItem, boolean isChecked) {
        // Only share-all rebuilds the list, which refreshes the checks and enabled states of every
        // item. A category change sets one field and leaves the share-all check as it was until
        // the next setSharing. Item types without a case, such as the section, change nothing and
        // tag no event.
        switch (settingsItem.getSettingsItemType()) {
            case SHARE_MY_FAVORITES:
                mSharing.setAll(isChecked);
                setSharing(mSharing);
                LocalyticsService.getInstance().tagEventSettings("Share All", isChecked);
                break;
            case SHARING_FAVORITE_ALBUMS:
                mSharing.setFavoriteAlbums(isChecked);
                LocalyticsService.getInstance().tagEventSettings("Share Albums", isChecked);
                break;
            case SHARING_FAVORITE_ARTISTS:
                mSharing.setFavoriteArtists(isChecked);
                LocalyticsService.getInstance().tagEventSettings("Share Artists", isChecked);
                break;
            case SHARING_FAVORITE_PLAYLISTS:
                mSharing.setFavoritePlaylists(isChecked);
                LocalyticsService.getInstance().tagEventSettings("Share Playlists", isChecked);
                break;
            case SHARING_FAVORITE_TRACKS:
                mSharing.setFavoriteTracks(isChecked);
                LocalyticsService.getInstance().tagEventSettings("Share Tracks", isChecked);
                break;
        }
    }
}
