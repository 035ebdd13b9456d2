/*
 * Builds and runs a settings list screen: it turns the session, stored preferences and device
 * capabilities into SettingsItem rows, and it reacts to row clicks by writing preferences,
 * switching services or opening dialogs. setSettingsButtons rebuilds the whole list on every
 * resume, on shuffle events, after a device is authorized and when the Facebook callback acts on a
 * permission change. Dialog fragments are found again by tag after recreation; onResume attaches
 * this fragment to them as listener, and onPause detaches it. Restoring offline content is a chain
 * of callbacks: a client list query opens a picker, then onClientSelected and the restore
 * callbacks lead to a warning prompt, whose positive button clears local content and re-adds the
 * chosen albums and playlists. The fields client, message, offlineAlbums and offlinePlaylists
 * carry that chain's state, and they are saved to and read back from the instance bundle.
 */
package com.sellenia.wamp.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.audiofx.AudioEffect;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import com.sellenia.wamp.R;
import com.sellenia.wamp.adapter.SettingsItemArrayAdapter;
import com.sellenia.wamp.adapter.StorageLocationArrayAdapter;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.core.Config;
import com.sellenia.wamp.core.EventBusImpl;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.enums.DownloadServiceState;
import com.sellenia.wamp.enums.SettingsItemType;
import com.sellenia.wamp.event.OptimizedPlaybackUpdatedEvent;
import com.sellenia.wamp.event.ShuffleModeChangedEvent;
import com.sellenia.wamp.factory.AlbumFactory;
import com.sellenia.wamp.factory.DialogFactory;
import com.sellenia.wamp.factory.FacebookFactory;
import com.sellenia.wamp.factory.GoogleAnalyticsFactory;
import com.sellenia.wamp.factory.MiscFactory;
import com.sellenia.wamp.factory.NavigationFactory;
import com.sellenia.wamp.factory.PlayQueueFactory;
import com.sellenia.wamp.factory.PlaylistFactory;
import com.sellenia.wamp.fragment.dialog.DeleteOfflineContentDialog;
import com.sellenia.wamp.fragment.dialog.MobileOffliningNotAllowedDialog;
import com.sellenia.wamp.fragment.dialog.ProgressDialog;
import com.sellenia.wamp.fragment.dialog.PromptDialog;
import com.sellenia.wamp.fragment.dialog.RestoreOfflineContentDialog;
import com.sellenia.wamp.fragment.dialog.StandardPromptDialog;
import com.sellenia.wamp.interfaces.FacebookNameRetrievedListener;
import com.sellenia.wamp.interfaces.OfflineContentDeletedListener;
import com.sellenia.wamp.lastfm.ScrobbleController;
import com.sellenia.wamp.misc.Utils;
import com.sellenia.wamp.model.Client;
import com.sellenia.wamp.model.OfflineAlbum;
import com.sellenia.wamp.model.OfflinePlaylist;
import com.sellenia.wamp.model.SettingsItem;
import com.sellenia.wamp.offline.DownloadManager;
import com.sellenia.wamp.push.PushManager;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.rx.ActionDismissDialog;
import com.sellenia.wamp.rx.FunctionSortClients;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.util.NetworkUtils;
import com.sellenia.wamp.util.SecurePreferences;
import com.sellenia.wamp.util.StringUtils;
import com.sellenia.wamp.util.ToastUtils;
import com.facebook.Session;
import com.facebook.SessionState;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Serves as listener for the delete, restore and mobile-offlining dialogs, so those dialogs call
 * back into the restore and delete flows below.
 */
public class SettingsFragment extends BaseFragment implements OfflineContentDeletedListener, RestoreOfflineContentDialog.RestoreOfflineContentListener, MobileOffliningNotAllowedDialog.MobileOffliningAllowedListener
{
    /**
     * getInstance uses this tag to look up an instance that the FragmentManager already holds,
     * before it creates a new one.
     */
    public static final String TAG = SettingsFragment.class.getSimpleName();

    private ListView listView;
    private SettingsItemArrayAdapter<SettingsItem> settingsItemsAdapter;
    private RestoreOfflineContentDialog restoreOfflineContentDialog;
    private DeleteOfflineContentDialog deleteOfflineContentDialog;
    private MobileOffliningNotAllowedDialog mobileOffliningNotAllowedDialog;
    private StandardPromptDialog restoreOfflineContentWarningDialog;
    private ProgressDialog progressDialog;

    /**
     * Summary text built in onOfflineContentRetrieved. It is the body of the warning prompt and
     * the toast shown after a successful restore, and it is kept across recreation through the
     * bundle key "message".
     */
    private String message;
    /**
     * Client picked in the restore dialog. onNotAuthorized, onMobileOffliningAllowed and the
     * warning listener read it later to retry or finish the restore.
     */
    private Client client;
    /**
     * Albums and playlists that the restore lookup returned for the picked client. positiveClick
     * re-adds them once local offline content has been cleared.
     */
    private List<OfflineAlbum> offlineAlbums;
    private List<OfflinePlaylist> offlinePlaylists;

    /**
     * Holds the most recent clients query. Every rebuild of the offline section and every restore
     * click assign to it and replace the previous reference, and onDestroy unsubscribes whichever
     * one it holds at that point.
     */
    private Subscription mClientsSubscription;

    public SettingsFragment()
    {
        isStateFul = true;
    }

    /*
     * Instance fields
     */

    // Set while the publish permission that the user asked for is requested.
    private boolean publishPermissionRequested;

    /**
     * Registered with FacebookFactory in onResume and removed in onPause, so it only reacts to
     * session changes while the fragment is resumed.
     */
    private Session.StatusCallback statusCallback = new Session.StatusCallback()
    {
        @Override
        public void call(Session session, SessionState state, Exception exception)
        {
            // The show-activities flag goes off when the session lacks publish_actions, and on
            // only when the permission answers the user's request: a later status change, such
            // as a token refresh, keeps the user's opt-out.
            boolean permissionGranted = session.getPermissions().contains("publish_actions");
            // Worked cases: with the permission missing, false is stored. With the permission
            // granted after a request, true is stored and the flag is cleared. With the permission
            // granted and no request pending, nothing is written.
            if (!permissionGranted || publishPermissionRequested)
            {
                publishPermissionRequested = false;
                updateFacebookScrobbling(permissionGranted);
            }
        }

        private void updateFacebookScrobbling(boolean permissionGranted)
        {
            // The preference is written before the list is rebuilt, because the Facebook row reads
            // "facebook_show_activities" for its checked state.
            SecurePreferences.getInstance()
                             .putBoolean("facebook_show_activities", permissionGranted)
                             .apply();

            // The rebuild is posted to the UI thread because setSettingsButtons clears and refills
            // the adapter that the list view displays.
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    setSettingsButtons();
                }
            });
        }
    };

    /*
     * Factory methods
     */

    public static SettingsFragment getInstance(FragmentManager fm)
    {
        // Reusing a fragment already added under TAG avoids a second copy of the screen and keeps
        // its retained fields. newInstance is used only when the lookup finds nothing.
        SettingsFragment result = (SettingsFragment) fm.findFragmentByTag(TAG);

        if (result == null)
        {
            result = newInstance();
        }

        return result;
    }

    public static SettingsFragment newInstance()
    {
        return new SettingsFragment();
    }

    /*
     * Lifecycle methods
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself. onActivityCreated later finds the list inside this layout by
        // R.id.listView.
        return inflater.inflate(R.layout.list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // A non-null fragmentInstanceState kept by BaseFragment takes the place of the system
        // bundle, so the fields below are read from it when both are present.
        if (fragmentInstanceState != null)
        {
            savedInstanceState = fragmentInstanceState;
        }

        // Dialog fragments outlive recreation inside the FragmentManager, but these fields do not,
        // so each dialog is found again by its tag. A lookup returns null when no dialog was added
        // under that tag, and the null checks in onPause and onResume then skip that dialog.
        progressDialog = (ProgressDialog) getActivity().getSupportFragmentManager()
                .findFragmentByTag("progressDialog");

        if (savedInstanceState != null)
        {
            message = savedInstanceState.getString("message");
            // Client.fromBundle reads what Client.toBundle wrote in onSaveInstanceState, so the
            // two must use the same keys.
            client = Client.fromBundle(savedInstanceState);
            // These are unchecked casts of the lists stored with putSerializable. A key that was
            // never written gives null, and positiveClick guards against that case.
            offlineAlbums = (List<OfflineAlbum>) savedInstanceState.getSerializable("offline_albums");
            offlinePlaylists = (List<OfflinePlaylist>) savedInstanceState.getSerializable("offline_playlists");
        }

        deleteOfflineContentDialog = (DeleteOfflineContentDialog) getActivity().getSupportFragmentManager()
                .findFragmentByTag("deleteOfflineContentDialog");
        restoreOfflineContentDialog = (RestoreOfflineContentDialog) getActivity().getSupportFragmentManager()
                .findFragmentByTag("restoreOfflineContentDialog");
        mobileOffliningNotAllowedDialog = (MobileOffliningNotAllowedDialog) getActivity().getSupportFragmentManager()
                .findFragmentByTag("mobileOffliningNotAllowedDialog");
        restoreOfflineContentWarningDialog = (StandardPromptDialog) getActivity().getSupportFragmentManager()
                .findFragmentByTag("standardPromptDialog");

        // The adapter starts out empty. onResume fills it through setSettingsButtons, so no rows
        // show before the first resume.
        settingsItemsAdapter = new SettingsItemArrayAdapter<SettingsItem>(getActivity());

        listView = (ListView) getView().findViewById(R.id.listView);
        listView.setAdapter(settingsItemsAdapter);
        // Row clicks go to onItemClick in this fragment. Dividers are removed, and section rows
        // act as the visual separators instead.
        listView.setOnItemClickListener(this);
        listView.setDivider(null);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Undoes each registration made in onResume, so bus events, Facebook status changes and
        // dialog callbacks are not delivered to this fragment while it is paused.
        EventBusImpl.unregister(this);
        FacebookFactory.getInstance().removeCallback(statusCallback);

        if (deleteOfflineContentDialog != null)
        {
            deleteOfflineContentDialog.removeListener();
        }

        if (restoreOfflineContentDialog != null)
        {
            restoreOfflineContentDialog.removeListener();
        }

        if (mobileOffliningNotAllowedDialog != null)
        {
            mobileOffliningNotAllowedDialog.removeListener();
        }

        if (restoreOfflineContentWarningDialog != null)
        {
            restoreOfflineContentWarningDialog.removeListener();
        }

        // Stores the scroll position. onResume restores it with setSelection after the rows have
        // been rebuilt.
        putFirstVisiblePosition(listView.getFirstVisiblePosition());
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Stops the last clients query from calling back after destroy; its onNext would otherwise
        // call getActivity or change list items.
        if (mClientsSubscription != null && !mClientsSubscription.isUnsubscribed())
        {
            mClientsSubscription.unsubscribe();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Registering lets onEventMainThread receive ShuffleModeChangedEvent until onPause
        // unregisters it.
        EventBusImpl.register(this);
        FacebookFactory.getInstance()
                       .addCallback(statusCallback);

        if (deleteOfflineContentDialog != null)
        {
            deleteOfflineContentDialog.setListener(this);
        }

        if (restoreOfflineContentDialog != null)
        {
            restoreOfflineContentDialog.setListener(this);
        }

        if (mobileOffliningNotAllowedDialog != null)
        {
            mobileOffliningNotAllowedDialog.setListener(this);
        }

        if (restoreOfflineContentWarningDialog != null)
        {
            // A new warning listener is made on each resume because the listener instance is not
            // saved. It holds no state of its own and reads client, message and the lists from
            // this fragment's fields, which the bundle restores.
            restoreOfflineContentWarningDialog.setListener(new RestoreOfflineContentWarningListener());
        }

        // The list is rebuilt before setSelection, so the stored position indexes the fresh rows
        // rather than the empty adapter.
        setSettingsButtons();

        listView.setSelection(getFirstVisiblePosition());
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putString("message", message);
        Client.toBundle(outState, client);
        // The casts need the lists' runtime types to implement Serializable. A null list passes
        // through unchanged.
        outState.putSerializable("offline_albums", (Serializable) offlineAlbums);
        outState.putSerializable("offline_playlists", (Serializable) offlinePlaylists);
    }

    /*
     * Eventbus
     */

    public void onEventMainThread(ShuffleModeChangedEvent event)
    {
        // Shuffle can change outside this screen, so the list is rebuilt to re-read "shuffle_mode"
        // for the SHUFFLE row.
        setSettingsButtons();
    }

    /*
     * Clicklisteners
     */

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        // Sets the analytics section before any branch below tags an event.
        LocalyticsService.getInstance().setCurrentSection("N/A");

        SettingsItem settingsItem = settingsItemsAdapter.getItem(position);
        // Checkable rows that do not toggle on parent click are flipped here first, so every
        // getCheckedState call below returns the new value, not the one shown before the click.
        if (settingsItem.isCheckable() && !settingsItem.toggleOnParentClick())
        {
            settingsItem.toggleCheckedState();
        }

        switch (settingsItem.getSettingsItemType())
        {
            case SHUFFLE:
                // Shuffle reads its new state from toggleShuffle's return value rather than from
                // the row, and it uses that value for both analytics events.
                boolean shuffle = PlayQueueFactory.getInstance().toggleShuffle();
                LocalyticsService.getInstance().tagEventShuffle(shuffle);
                LocalyticsService.getInstance().tagEventSettings("Shuffle", shuffle);
                break;
            case PUSH:
                // The preference is written before registering or unregistering, so the stored
                // flag already matches the choice when PushManager acts. For example, unchecking
                // stores false and then calls unregister.
                boolean pushEnabled = settingsItem.getCheckedState();
                LocalyticsService.getInstance().tagEventSettings("Push Notifications", pushEnabled);

                SecurePreferences.getInstance()
                        .putBoolean("push_enabled", pushEnabled)
                        .apply();

                if (pushEnabled)
                {
                    PushManager.getInstance().tryRegister();
                }
                else
                {
                    PushManager.getInstance().unregister();
                }

                break;
            case PRIVATE_SESSION:
                LocalyticsService.getInstance().tagEventSettings("Private Session", settingsItem.getCheckedState());
                // The value goes straight into the user session. getSharingAndFriendsSectionItems
                // reads it back from there on the next rebuild.
                UserSession.getInstance().setPrivateSession(settingsItem.getCheckedState());
                break;
            case AUDIO_EFFECTS:
                LocalyticsService.getInstance().tagEventSettingsClicked("Equalizer");
                NavigationFactory.getInstance().showAudioEffects(getActivity());
                break;
            case OFFLINE_3G:
                // When mobile downloading is switched off during an active download, the download
                // is paused only if Utils.isOffliningAllowed() also returns false. Switching it on
                // does not resume anything here.
                SecurePreferences.getInstance()
                                 .putBoolean("allow_3g_offline", settingsItem.getCheckedState())
                                 .apply();
                LocalyticsService.getInstance().tagEventSettings("Allow Downloading", settingsItem.getCheckedState());

                if (DownloadManager.getInstance().getState() == DownloadServiceState.DOWNLOADING)
                {
                    if (!settingsItem.getCheckedState() && !Utils.isOffliningAllowed())
                    {
                        DownloadManager.getInstance().pause();
                    }
                }

                break;
            case DELETE_OFFLINE_CONTENT:
                LocalyticsService.getInstance().tagEventSettingsClicked("Delete Offline");
                // The returned dialog is kept so that onPause and onResume can detach and reattach
                // this fragment as its listener. A confirm arrives in onDeleteOfflineContent.
                deleteOfflineContentDialog = DialogFactory.getInstance()
                                                          .showDeleteOfflineContentDialog(getActivity(), getActivity().getSupportFragmentManager(), this);
                break;
            case LAST_FM:
                LocalyticsService.getInstance().tagEventSettingsClicked("Last.fm");
                NavigationFactory.getInstance().showLastFm(getActivity());
                break;
            case FACEBOOK:
                LocalyticsService.getInstance().tagEventSettingsClicked("Facebook");
                NavigationFactory.getInstance().showFacebookAuth(getActivity());
                break;
            case RESTORE_OFFLINE_CONTENT:
                LocalyticsService.getInstance().tagEventSettingsClicked("Restore Offline");

                // The progress dialog is kept in a field because doOnTerminate below closes it on
                // completion or error.
                progressDialog = (ProgressDialog) DialogFactory.getInstance()
                                                               .showProgressDialog(getActivity().getSupportFragmentManager(), R.string.loading);

                // The query runs on the io scheduler. Because map comes after observeOn,
                // FunctionSortClients sorts the list on the main thread. The picked client then
                // comes back through onClientSelected.
                mClientsSubscription = MiscFactory.getInstance()
                                                  .getClientsObservable("HAS_OFFLINE_CONTENT")
                                                  .subscribeOn(Schedulers.io())
                                                  .observeOn(AndroidSchedulers.mainThread())
                                                  .map(new FunctionSortClients())
                                                  .doOnTerminate(new ActionDismissDialog(progressDialog))
                                                  .subscribe(
                                                          new BaseObserver<List<Client>>()
                                                          {
                                                              @Override
                                                              public void onNext(List<Client> clients)
                                                              {
                                                                  restoreOfflineContentDialog = DialogFactory.getInstance()
                                                                                                             .showRestoreOfflineContentDialog(getActivity(),
                                                                                                                                              getActivity().getSupportFragmentManager(),
                                                                                                                                              clients,
                                                                                                                                              SettingsFragment.this);
                                                              }

                                                              @Override
                                                              public void onError(RestError e)
                                                              {
                                                                  super.onError(e);

                                                                  // Only unhandled network errors get a toast. All
                                                                  // other errors are left to BaseObserver.onError,
                                                                  // which is called first.
                                                                  if (!e.isHandled() && e.isNetworkError())
                                                                  {
                                                                      ToastUtils.showNetworkError();
                                                                  }
                                                              }
                                                          }
                                                  );

                break;
            case LOGGED_IN_AS:
                // This row opens the log-out dialog directly, with no analytics tag, unlike the
                // navigation rows around it.
                DialogFactory.getInstance()
                             .showLogOutDialog(getActivity(), getActivity().getSupportFragmentManager());
                break;
            case AUTHORIZE:
                // On success the list is rebuilt, so the offline section reads the session again
                // and chooses between the delete row and the authorize row anew.
                DialogFactory.getInstance()
                             .showAuthorizeDeviceDialog(
                                     getActivity().getSupportFragmentManager(),
                                     new BaseObserver<Void>()
                                     {
                                         @Override
                                         public void onNext(Void aVoid)
                                         {
                                             ToastUtils.show(R.string.authorized, Toast.LENGTH_SHORT);
                                             setSettingsButtons();
                                         }

                                         @Override
                                         public void onError(RestError error)
                                         {
                                             super.onError(error);
                                             // Handled errors get nothing beyond the base
                                             // handling. Unhandled network errors show a toast,
                                             // and any other unhandled error opens the
                                             // device-authorization error dialog.
                                             if (!error.isHandled())
                                             {
                                                 if (error.isNetworkError())
                                                 {
                                                     ToastUtils.showNetworkError();
                                                 }
                                                 else
                                                 {
                                                     DialogFactory.getInstance()
                                                                  .showDeviceAuthorizedErrorDialog(
                                                                          getActivity().getSupportFragmentManager());
                                                 }
                                             }
                                         }
                                     }
                             );
                break;
            case AUTHORIZED_DEVICES:
                LocalyticsService.getInstance().tagEventSettingsClicked("Authorized Devices");
                NavigationFactory.getInstance().showAuthorizedDevices(getActivity());
                break;
            case OPTIMIZED_PLAYBACK:
                // The preference is stored before the event is posted, so a subscriber that reads
                // "optimized_playback" sees the same value the event carries.
                SecurePreferences.getInstance()
                                 .putBoolean("optimized_playback", settingsItem.getCheckedState())
                                 .apply();

                EventBusImpl.post(new OptimizedPlaybackUpdatedEvent(settingsItem.getCheckedState()));

                LocalyticsService.getInstance().tagEventSettings("Optimized Playback", settingsItem.getCheckedState());
                break;
            case SHARING_FAVORITES:
                NavigationFactory.getInstance().showSharingFavorites(getActivity());
                break;
            default:
                break;
        }

        // Redraws after every branch, including default, so a checked state flipped at the top of
        // the method is shown.
        settingsItemsAdapter.notifyDataSetChanged();
    }

    private void setSettingsButtons()
    {
        // Sections are added in a fixed order. The sound quality, offline and sharing sections
        // return empty lists when logged out, so those sections disappear entirely.
        List<SettingsItem> settingsItems = new ArrayList<>();
        settingsItems.addAll(getSoundQualitySectionItems());
        settingsItems.addAll(getMusicPlaybackSectionItems());
        settingsItems.addAll(getOfflineSectionItems());
        settingsItems.addAll(getSharingAndFriendsSectionItems());
        settingsItems.addAll(getPushSectionItems());
        settingsItems.addAll(getBuildSectionItems());

        // Replaces all rows at once, so any item state not stored in preferences or the session is
        // lost on each rebuild.
        settingsItemsAdapter.clear();
        settingsItemsAdapter.add(settingsItems);
        settingsItemsAdapter.notifyDataSetChanged();
    }

    private List<SettingsItem> getSoundQualitySectionItems()
    {
        List<SettingsItem> items = new ArrayList<>();

        // When logged out, the list stays empty and no section header is added.
        if (UserSession.getInstance().isLoggedIn())
        {
            // check if the device has the necessary capabilities to stream over any mobile data
            boolean hasMobileCapabilities = NetworkUtils.hasMobileCapabilities();

            // section
            items.add(new SettingsItem.Builder(getActivity(), SettingsItemType.SECTION)
                    .setTitle(R.string.settings_section_sound_quality)
                    .build());

            // only show lossless quality settings if the subscription supports it
            int arrayResourceId;
            // HiFi subscriptions get the lossless choices. Others get the high-quality array, and
            // the same array is used for every quality spinner below.
            if (UserSession.getInstance().getUserSubscription().isHifiAvailable())
            {
                arrayResourceId = R.array.audio_encoding_items_lossless;
            }
            else
            {
                arrayResourceId = R.array.audio_encoding_items_high;
            }

            // streaming quality on wifi
            items.add(new SettingsItem.Builder(getActivity(), SettingsItemType.SOUND_QUALITY_STREAMING_WIFI)
                            .setTitle(R.string.streaming_quality_wifi)
                            .setSpinnerArrayResId(arrayResourceId)
                            .setSpinnerSelectedItemKey("streaming_quality")
                            .setSpinnerDefaultValue(Config.DEFAULT_STREAMING_SOUND_QUALITY.ordinal())
                            .build()
            );

            // streaming quality on mobile (only if the device has the necessary capabilities)
            if (hasMobileCapabilities)
            {
                // The mobile streaming row appears only when NetworkUtils reports mobile
                // capabilities, as does the mobile-download row further down.
                items.add(new SettingsItem.Builder(getActivity(), SettingsItemType.SOUND_QUALITY_STREAMING_MOBILE)
                                .setTitle(R.string.streaming_quality_mobile)
                                .setSpinnerArrayResId(arrayResourceId)
                                .setSpinnerSelectedItemKey("streaming_quality_mobile")
                                .setSpinnerDefaultValue(Config.DEFAULT_STREAMING_SOUND_QUALITY.ordinal())
                                .build()
                );
            }

            // offline quality
            items.add(new SettingsItem.Builder(getActivity(), SettingsItemType.SOUND_QUALITY_OFFLINE)
                            .setTitle(R.string.download_quality)
                            .setSpinnerArrayResId(arrayResourceId)
                            .setSpinnerSelectedItemKey("offline_quality")
                            .setSpinnerDefaultValue(Config.DEFAULT_OFFLINE_SOUND_QUALITY.ordinal())
                            .build()
            );

            // optimized playback
            boolean optimizedPlayback = SecurePreferences.getInstance().getBoolean("optimized_playback", true);

            items.add(new SettingsItem.Builder(getActivity(), SettingsItemType.OPTIMIZED_PLAYBACK)
                            .setTitle(R.string.optimized_playback_title)
                            .setDescription(R.string.optimized_playback_text)
                            .setCheckedState(optimizedPlayback)
                            .build()
            );

            // allow offline content on 3g
            if (hasMobileCapabilities)
            {
                // Mobile downloading defaults to false, so a fresh install shows it unchecked.
                boolean allow3gOffline = SecurePreferences.getInstance().getBoolean("allow_3g_offline", false);

                items.add(new SettingsItem.Builder(getActivity(), SettingsItemType.OFFLINE_3G)
                                .setTitle(R.string.allow_3g_offline)
                                .setCheckedState(allow3gOffline)
                                .build()
                );
            }
        }
        return items;
    }

    private List<SettingsItem> getMusicPlaybackSectionItems()
    {
        List<SettingsItem> items = new ArrayList<>();

        // section
        items.add(new SettingsItem.Builder(getActivity(), SettingsItemType.SECTION)
                .setTitle(R.string.settings_section_playback)
                .build());

        // shuffle
        boolean shuffleMode = SecurePreferences.getInstance().getBoolean("shuffle_mode", false);
        items.add(new SettingsItem.Builder(getActivity(), SettingsItemType.SHUFFLE)
                        .setTitle(R.string.shuffle)
                        .setCheckedState(shuffleMode)
                        .build()
        );

        // repeat mode
        items.add(new SettingsItem.Builder(getActivity(), SettingsItemType.REPEAT)
                .setTitle(R.string.repeat)
                .setSpinnerArrayResId(R.array.repeat_mode_items)
                .setSpinnerSelectedItemKey("repeat_mode")
                .build()
        );

        // crossfade
         int crossfadeDurationInSeconds = SecurePreferences.getInstance().getInt("crossfade_duration_seconds", 0);
        items.add(new SettingsItem.Builder(getActivity(), SettingsItemType.CROSSFADE_DURATION)
                .setTitle(R.string.crossfade)
                .setDescription(R.string.crossfade_text)
                .setProgress(crossfadeDurationInSeconds, 12)
                .build()
        );

        // audio effects (only if an audio effect control panel is available on the device)
        if (shouldShowAudioEffectsSettingsItem())
        {
            items.add(new SettingsItem.Builder(getActivity(), SettingsItemType.AUDIO_EFFECTS)
                    .setTitle(R.string.audio_effects_title)
                    .setDescription(R.string.audio_effects_description)
                    .build()
            );
        }
        return items;
    }

    private List<SettingsItem> getOfflineSectionItems()
    {
        List<SettingsItem> items = new ArrayList<>();

        if (UserSession.getInstance().isLoggedIn())
        {
            // section
            items.add(new SettingsItem.Builder(getActivity(), SettingsItemType.SECTION)
                            .setTitle(R.string.settings_section_offline)
                            .build()
            );

            StorageLocationArrayAdapter adapter = new StorageLocationArrayAdapter(getActivity());
            // The storage spinner is enabled only when the adapter offers more than one location;
            // with a count of 1 there is nothing to choose.
            items.add(new SettingsItem.Builder(getActivity(), SettingsItemType.STORAGE_LOCATION)
                    .setTitle(R.string.download_location)
                    .setDescription(R.string.download_location_text)
                    .setSpinnerArrayAdapter(adapter)
                    .setSpinnerSelectedItemKey("storage_location")
                    .setEnabled(adapter.getCount() > 1)
                    .build()
            );

            // Final so the async callback below can enable or disable this same item once the
            // client list arrives.
            final SettingsItem restoreOfflineClientsSettingsItem = new SettingsItem.Builder(getActivity(), SettingsItemType.RESTORE_OFFLINE_CONTENT)
                    .setTitle(R.string.restore_offline_content)
                    .setDescription(R.string.restore_offline_content_text)
                    .build();
            items.add(restoreOfflineClientsSettingsItem);

            // Runs on every rebuild and replaces the previous subscription reference. An empty or
            // null list disables the row. The callback changes only the item, so the change shows
            // on the list's next redraw.
            mClientsSubscription = MiscFactory.getInstance()
                                              .getClientsObservable("HAS_OFFLINE_CONTENT")
                                              .subscribeOn(Schedulers.io())
                                              .observeOn(AndroidSchedulers.mainThread())
                                              .subscribe(
                                                      new BaseObserver<List<Client>>()
                                                      {
                                                          @Override
                                                          public void onNext(List<Client> clients)
                                                          {
                                                              restoreOfflineClientsSettingsItem.setEnabled(clients != null && !clients.isEmpty());
                                                          }
                                                      }
                                              );

            // The two following ifs are exclusive: an authorized client gets the delete row, and
            // any other client gets the authorize row in its place.
            boolean isClientAuthorizedForOffline = UserSession.getInstance().getSession().getClient().isAuthorizedForOffline();

            if (isClientAuthorizedForOffline)
            {
                final SettingsItem deleteOfflineContentSettingsItem = new SettingsItem.Builder(getActivity(), SettingsItemType.DELETE_OFFLINE_CONTENT)
                        .setTitle(R.string.delete_offline_content)
                        .setDescription(R.string.delete_offline_content_text)
                        .build();
                items.add(deleteOfflineContentSettingsItem);
                // The delete row is enabled according to whether offline content exists. The
                // callback redraws the list itself so the change shows at once.
                MiscFactory.getInstance()
                           .hasOfflineContent(
                                   new MiscFactory.OfflineContentListener()
                                   {
                                       @Override
                                       public void onHasOfflineContent(boolean hasOfflineContent)
                                       {
                                           deleteOfflineContentSettingsItem.setEnabled(hasOfflineContent);
                                           settingsItemsAdapter.notifyDataSetChanged();
                                       }
                                   }
                           );
            }

            if (!isClientAuthorizedForOffline)
            {
                items.add(new SettingsItem.Builder(getActivity(), SettingsItemType.AUTHORIZE)
                                .setTitle(R.string.authorize)
                                .setDescription(R.string.authorize_text)
                                .build()
                );
            }

            items.add(new SettingsItem.Builder(getActivity(), SettingsItemType.AUTHORIZED_DEVICES)
                            .setTitle(R.string.authorized_devices)
                            .setDescription(R.string.authorized_devices_text)
                            .build()
            );
        }

        return items;
    }

    private List<SettingsItem> getSharingAndFriendsSectionItems()
    {
        List<SettingsItem> items = new ArrayList<>();

        boolean lastFmScrobbling;

        if (UserSession.getInstance().isLoggedIn())
        {
            // Read once and shared by both Last.fm row variants below.
            lastFmScrobbling = SecurePreferences.getInstance().getBoolean("lastfm_scrobble", false);

            // section
            items.add(new SettingsItem.Builder(getActivity(), SettingsItemType.SECTION)
                    .setTitle(R.string.settings_section_social)
                    .build());

            // private session
            items.add(new SettingsItem.Builder(getActivity(), SettingsItemType.PRIVATE_SESSION)
                    .setTitle(R.string.private_session)
                    .setCheckedState(UserSession.getInstance().isPrivateSession())
                    .build());

            // facebook
            if (FacebookFactory.getInstance().getSession().isOpened())
            {
                final SettingsItem.Builder builder = new SettingsItem.Builder(
                        getActivity(), SettingsItemType.FACEBOOK);

                boolean facebookShowActivities = SecurePreferences.getInstance()
                                                                  .getBoolean("facebook_show_activities",
                                                                              false
                                                                  );

                builder.setTitle(R.string.show_activities_on_facebook);
                builder.setCheckedState(facebookShowActivities);

                final SettingsItem item = builder.build();
                // The item's own click listener handles checkbox taps, and statusCallback handles
                // the permission answer.
                item.setClickListener(new FacebookScrobbleClickListener(item));
                items.add(item);

                // The description starts empty and is filled when the name arrives. The redraw in
                // the callback makes the change visible.
                FacebookFactory.getInstance().getNameAsync(new FacebookNameRetrievedListener()
                {
                    @Override
                    public void onFacebookNameRetrieved(String fullName)
                    {
                        item.setDescription(String.format(getString(R.string.facebook_logged_in_format), fullName));
                        settingsItemsAdapter.notifyDataSetChanged();
                    }
                });
            }
            else
            {
                items.add(new SettingsItem.Builder(getActivity(), SettingsItemType.FACEBOOK)
                                .setTitle(R.string.facebook_connection)
                                .setDescription(R.string.facebook_description_default_text)
                                .build()
                );
            }

            // last.fm
            if (ScrobbleController.getInstance().isAuthenticated())
            {
                // The stored Last.fm user name is passed into the logged-in format string as the
                // description.
                String loggedIn = String.format(getString(R.string.lastfm_logged_in_format),
                                                SecurePreferences.getInstance().getString("lastfm_user", null)
                );

                SettingsItem item = new SettingsItem.Builder(getActivity(), SettingsItemType.LAST_FM)
                        .setTitle(R.string.lastfm_auth)
                        .setDescription(loggedIn)
                        .setCheckedState(lastFmScrobbling)
                        .build();
                // Only the authenticated row gets ScrobbleClickListener. The unauthenticated row
                // shows the stored checked state, but a click on it only opens the Last.fm screen.
                item.setClickListener(new ScrobbleClickListener(item));
                items.add(item);
            }
            else
            {
                items.add(new SettingsItem.Builder(getActivity(), SettingsItemType.LAST_FM)
                        .setTitle(R.string.lastfm_auth)
                        .setDescription(R.string.lastfm_description_default_text)
                        .setCheckedState(lastFmScrobbling)
                        .build()
                );
            }

            // sharing favorites
            items.add(new SettingsItem.Builder(getActivity(), SettingsItemType.SHARING_FAVORITES)
                            .setTitle(R.string.sharing_favorites)
                            .setDescription(R.string.sharing_favorites_text)
                            .build()
            );
        }
        return items;
    }

    private List<SettingsItem> getPushSectionItems()
    {
        List<SettingsItem> items = new ArrayList<>();

        // section
        items.add(new SettingsItem.Builder(getActivity(), SettingsItemType.SECTION)
                        .setTitle(R.string.settings_section_push)
                        .build()
        );

        // push notifications
        boolean pushEnabled = SecurePreferences.getInstance().getBoolean("push_enabled", true);
        items.add(new SettingsItem.Builder(getActivity(), SettingsItemType.PUSH)
                        .setTitle(R.string.push_notifications)
                        .setCheckedState(pushEnabled)
                        .build()
        );

        return items;
    }

    private List<SettingsItem> getBuildSectionItems()
    {
        List<SettingsItem> items = new ArrayList<>();

        // An untitled section row separates the account and version rows from the push section.
        items.add(new SettingsItem.Builder(getActivity(), SettingsItemType.SECTION).build());

        // logged in / offline as
        if (UserSession.getInstance().isLoggedIn())
        {
            items.add(new SettingsItem.Builder(getActivity(), SettingsItemType.LOGGED_IN_AS)
                            .setTitle(String.format(getString(R.string.logged_in_as), UserSession.getInstance().getUser().getUsername()))
                            .setDescription(R.string.tap_to_log_out)
                            .build()
            );
        }
        else
        {
            // offline as (if we are not logged in)
            items.add(new SettingsItem.Builder(getActivity(), SettingsItemType.TEXT)
                            .setTitle(String.format(getString(R.string.offline_as), UserSession.getInstance().getUser().getUsername()))
                            .build()
            );
        }

        // version and build
        String versionAndBuild = String.format(
            getString(R.string.version_and_build_format),
            MiscFactory.getInstance().getVersionNumber(),
            MiscFactory.getInstance().getBuildNumber()
        );

        items.add(new SettingsItem.Builder(getActivity(), SettingsItemType.TEXT)
                        .setTitle(R.string.version)
                        .setDescription(versionAndBuild)
                        .build()
        );

        return items;
    }

    private boolean shouldShowAudioEffectsSettingsItem()
    {
        // Asks the package manager for activities that handle the audio-effect control panel
        // intent. GET_DISABLED_COMPONENTS also counts disabled ones.
        Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);

        PackageManager pm = getActivity().getPackageManager();

        List<ResolveInfo> list = null;

        if (pm != null)
        {
            list = pm.queryIntentActivities(intent, PackageManager.GET_DISABLED_COMPONENTS);
        }

        // A null package manager leaves the list null, and an empty result gives false. Either way
        // the equalizer row is hidden.
        return list != null && !list.isEmpty();
    }

    // called when the user confirms the delete offline content dialog
    @Override
    public void onDeleteOfflineContent()
    {
        // The same progress dialog field is reused, and doOnTerminate closes it whether the clear
        // succeeds or fails.
        progressDialog = (ProgressDialog) DialogFactory.getInstance()
                                                       .showProgressDialog(
                                                               getActivity().getSupportFragmentManager(), R.string.deleting_offline_content
                                                       );

        // Passes true to the clear call. The restore flow passes a value computed from the picked
        // client instead.
        MiscFactory.getInstance()
                   .getClearAllOfflineContentObservable(true)
                   .subscribeOn(Schedulers.io())
                   .observeOn(AndroidSchedulers.mainThread())
                   .doOnTerminate(new ActionDismissDialog(progressDialog))
                   .subscribe(
                           new BaseObserver<Void>()
                           {
                               // show toast that the offline content has been deleted
                               @Override
                               public void onNext(Void aVoid)
                               {
                                   ToastUtils.show(R.string.offline_content_deleted, Toast.LENGTH_SHORT);
                                   // Disables only the first DELETE_OFFLINE_CONTENT row found and
                                   // then stops. The redraw after the loop shows the change.
                                   for (SettingsItem settingsItem : settingsItemsAdapter.getAllItems())
                                   {
                                       if (settingsItem.getSettingsItemType() == SettingsItemType.DELETE_OFFLINE_CONTENT)
                                       {
                                           settingsItem.setEnabled(false);
                                           break;
                                       }
                                   }
                                   settingsItemsAdapter.notifyDataSetChanged();
                               }
                           }
                   );
    }

    /*
     * Listeners
     */

    // when the user selects a client in the restore offline content dialog
    @Override
    public void onClientSelected(Client client)
    {
        // Stored first, because restoreOfflineContent reports back through
        // onOfflineContentRetrieved, onNotAuthorized or onNotAllowedOn3G, and all of them depend
        // on this client.
        this.client = client;

        MiscFactory.getInstance().restoreOfflineContent(client, this);
    }

    // called when the albums/playlists to restore have been retrieved
    @Override
    public void onOfflineContentRetrieved(List<OfflineAlbum> offlineAlbums, List<OfflinePlaylist> offlinePlaylists)
    {
        this.offlineAlbums = offlineAlbums;
        this.offlinePlaylists = offlinePlaylists;

        // Missing lists count as zero. For example, 3 albums and a null playlist list give the
        // arguments 3, 0 and the client's display name.
        int albums = (offlineAlbums != null) ? offlineAlbums.size() : 0;
        int playlists = (offlinePlaylists != null) ? offlinePlaylists.size() : 0;

        // Kept in a field because the success toast after the restore shows the same text, and
        // because it survives recreation through the bundle.
        message = StringUtils.format(R.string.restore_offline_content_warning_text_format, new Object[]{albums, playlists, client.getDisplayName()});

        String deleteWarning = getActivity().getString(R.string.restore_offline_content_delete_warning_text);
        // The prompt body is the summary, a blank line, then the delete warning. The dialog is
        // kept so that the pause and resume hooks can swap its listener.
        restoreOfflineContentWarningDialog = DialogFactory.getInstance()
                                                          .showPromptDialog(
                                                                  getActivity().getSupportFragmentManager(),
                                                                  getActivity().getString(R.string.restore_offline_content_warning),
                                                                  message + "\n\n" + deleteWarning,
                                                                  getActivity().getString(R.string.yes),
                                                                  getActivity().getString(R.string.no),
                                                                  new RestoreOfflineContentWarningListener()
                                                          );
    }

    // called if the current client is not authorized for offline content
    @Override
    public void onNotAuthorized()
    {
        // Authorizes this device under Utils.getDeviceName(), then retries the restore with the
        // stored client. Errors are handled the same way as in the AUTHORIZE row.
        MiscFactory.getInstance()
                   .getAuthorizeClientForOfflineContentObservable(Utils.getDeviceName())
                   .subscribeOn(Schedulers.io())
                   .observeOn(AndroidSchedulers.mainThread())
                   .subscribe(
                           new BaseObserver<Void>()
                           {
                               @Override
                               public void onNext(Void aVoid)
                               {
                                   MiscFactory.getInstance().restoreOfflineContent(client, SettingsFragment.this);
                               }

                               @Override
                               public void onError(RestError error)
                               {
                                   super.onError(error);
                                   if (!error.isHandled())
                                   {
                                       if (error.isNetworkError())
                                       {
                                           ToastUtils.showNetworkError();
                                       }
                                       else
                                       {
                                           DialogFactory.getInstance()
                                                        .showDeviceAuthorizedErrorDialog(
                                                                getActivity()
                                                                        .getSupportFragmentManager());
                                       }
                                   }
                               }
                           }
                   );
    }

    // called if mobile offlining is not allowed
    @Override
    public void onNotAllowedOn3G()
    {
        // The dialog's answer comes back in onMobileOffliningAllowed, and the reference is kept
        // for the listener hooks in onPause and onResume.
        mobileOffliningNotAllowedDialog = DialogFactory.getInstance()
                                                       .showMobileOffliningNotAllowedDialog(getActivity().getSupportFragmentManager(), this);
    }

    @Override
    public void onMobileOffliningAllowed(boolean allow)
    {
        // A refusal does nothing, so the restore simply stops. Agreeing retries
        // restoreOfflineContent with the stored client.
        if (allow)
        {
            MiscFactory.getInstance().restoreOfflineContent(client, this);
        }
    }

    /**
     * Handles taps on the authenticated Last.fm checkbox. The clicked view is cast to
     * CompoundButton, so the listener must only be attached to one.
     */
    private class ScrobbleClickListener implements View.OnClickListener
    {
        SettingsItem parent = null;


        ScrobbleClickListener(SettingsItem parent)
        {
            this.parent = parent;
        }


        @Override
        public void onClick(View view)
        {
            CompoundButton box = (CompoundButton) view;
            // Stores the new state in "lastfm_scrobble", which the next rebuild reads back, then
            // mirrors it into the item so the adapter draws the same value.
            SecurePreferences.getInstance()
                             .putBoolean("lastfm_scrobble", box.isChecked())
                             .apply();

            parent.setCheckedState(box.isChecked());
            LocalyticsService.getInstance().tagEventSettings("Last.fm", box.isChecked());
        }
    }

    private class FacebookScrobbleClickListener implements View.OnClickListener
    {
        SettingsItem parent = null;


        FacebookScrobbleClickListener(SettingsItem parent)
        {
            this.parent = parent;
        }


        @Override
        public void onClick(View view)
        {
            CompoundButton box = (CompoundButton) view;

            // Checking without publish_actions only marks a request and asks for the permission;
            // the preference stays untouched until statusCallback answers. Checking with the
            // permission stores true, and unchecking stores false.
            if (box.isChecked())
            {
                if (!Session.getActiveSession().isPermissionGranted("publish_actions"))
                {
                    publishPermissionRequested = true;
                    FacebookFactory.getInstance().requestPublishPermission(getActivity());
                }
                else
                {
                    SecurePreferences.getInstance()
                                     .putBoolean("facebook_show_activities", true)
                                     .apply();
                }
            }
            else
            {
                SecurePreferences.getInstance()
                                 .putBoolean("facebook_show_activities", false)
                                 .apply();
            }

            // The item follows the box even while the permission request is pending. If the
            // request is refused, statusCallback stores false and rebuilds the list, which
            // unchecks the row again.
            parent.setCheckedState(box.isChecked());

            LocalyticsService.getInstance().tagEventSettings("Facebook", box.isChecked());
        }
    }

    private class RestoreOfflineContentWarningListener implements PromptDialog.PromptDialogListener
    {
        @Override
        public void negativeClick()
        {
            // don't recover
        }

        // delete all existing offline content, then recover the selected albums and playlists
        @Override
        public void positiveClick()
        {
            progressDialog = (ProgressDialog) DialogFactory.getInstance()
                                                           .showProgressDialog(
                                                                   getActivity().getSupportFragmentManager(),
                                                                   R.string.deleting_offline_content
                                                           );

            // Compares the picked client's key with this device's id. For example, a client whose
            // key equals Utils.getUniqueId() gives false, and that value goes to the clear call.
            boolean isOtherClient = !client.getUniqueKey().equals(Utils.getUniqueId());

            // This outer chain has no doOnTerminate. The progress dialog stays up through the
            // clear and is dismissed by the inner restore chain, or here when the clear fails.
            MiscFactory.getInstance()
                       .getClearAllOfflineContentObservable(isOtherClient)
                       .subscribeOn(Schedulers.io())
                       .observeOn(AndroidSchedulers.mainThread())
                       .subscribe(
                               new BaseObserver<Void>()
                               {
                                   @Override
                                   public void onError(RestError e)
                                   {
                                       super.onError(e);
                                       // If the clear fails, the inner restore chain never starts,
                                       // so the progress dialog is dismissed here.
                                       new ActionDismissDialog(progressDialog).call();
                                   }

                                   @Override
                                   public void onNext(Void aVoid)
                                   {
                                       // Because && binds tighter than ||, the restore stops when
                                       // the message or client is null, or when both lists are
                                       // null. A single null list does not stop it.
                                       if (message == null || client == null || offlineAlbums == null && offlinePlaylists == null)
                                       {
                                           return;
                                       }

                                       // Recomputed from the client field as it stands now and
                                       // passed to both add calls.
                                       boolean isOtherClientNow = !client.getUniqueKey().equals(Utils.getUniqueId());

                                       // The title changes from deleting to restoring only while
                                       // the progress dialog is resumed, so a detached dialog is
                                       // not touched.
                                       if (progressDialog != null && progressDialog.isResumed())
                                       {
                                           progressDialog.setTitle(R.string.restore_offline_content);
                                       }

                                       // mergeDelayError runs both album and playlist additions
                                       // and holds back any error until both finish, so one
                                       // failure does not cancel the other. doOnTerminate closes
                                       // the progress dialog in either case.
                                       Observable.mergeDelayError(AlbumFactory.getInstance().getAddAlbumsToOfflineObservable(offlineAlbums, isOtherClientNow),
                                                                  PlaylistFactory.getInstance().getAddPlaylistsToOfflineObservable(offlinePlaylists, isOtherClientNow))
                                                 .subscribeOn(Schedulers.io())
                                                 .observeOn(AndroidSchedulers.mainThread())
                                                 .doOnTerminate(new ActionDismissDialog(progressDialog))
                                                 .subscribe(
                                                         new BaseObserver<Void>()
                                                         {
                                                             @Override
                                                             public void onCompleted()
                                                             {
                                                                 // Reached only when neither addition errors. It
                                                                 // shows the same summary text as the prompt and
                                                                 // records the restore in analytics.
                                                                 ToastUtils.show(message, Toast.LENGTH_SHORT);
                                                                 GoogleAnalyticsFactory.trackRecoverOfflineContent(getActivity());
                                                             }
                                                         }
                                                 );
                                   }
                               }
                       );
        }
    }
}
