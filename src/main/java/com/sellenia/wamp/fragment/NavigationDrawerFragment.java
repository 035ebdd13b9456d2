/*
 * Left navigation drawer with a menu list chosen by login state, a profile header and an
 * offline-mode switch. onActivityCreated builds the list and the click and switch handlers. The
 * host must call setUp with its DrawerLayout before closeDrawer is used, because closeDrawer
 * dereferences the layout and container view that setUp stores. onResume subscribes to the
 * logged-in user and refreshes the header on each emission; onDestroy unsubscribes. A menu tap
 * closes the drawer, navigates or shows an upgrade dialog, and then tags the chosen action.
 */
package com.sellenia.wamp.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.adapter.DrawerListAdapter;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.cache.ArtworkCache;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.enums.DrawerListItem;
import com.sellenia.wamp.factory.DialogFactory;
import com.sellenia.wamp.factory.MiscFactory;
import com.sellenia.wamp.factory.NavigationFactory;
import com.sellenia.wamp.fragment.upgrade.UpgradeFullscreenDialog;
import com.sellenia.wamp.model.User;
import com.sellenia.wamp.module.UserModule;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.util.ImageUtils;
import com.sellenia.wamp.widgets.CircleImageView;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class NavigationDrawerFragment extends Fragment {
    private DrawerListAdapter mDrawerAdapter;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    private User mUser;
    private Subscription mSubscription;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.left_drawer, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        // Captured once, so the menu items, the header click and the initial switch state reflect
        // the login state at creation, not later changes.
        final boolean isLoggedIn = UserSession.getInstance().isLoggedIn();

        mDrawerAdapter = new DrawerListAdapter(getActivity());
        if (isLoggedIn) {
            mDrawerAdapter.add(DrawerListItem.getOnlineMenuItems());
        } else {
            mDrawerAdapter.add(DrawerListItem.getOfflineMenuItems());
        }

        final ListView drawerListView = (ListView) getView().findViewById(R.id.drawerList);
        LinearLayout header = (LinearLayout) getView().findViewById(R.id.header);

        drawerListView.setAdapter(mDrawerAdapter);
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DrawerListItem selectedItem = mDrawerAdapter.getItem(position);
                onDrawerListItemClicked(selectedItem);
            }
        });

        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLoggedIn) {
                    closeDrawer();
                    LocalyticsService.getInstance().tagEventLeftMenu("My Profile");
                    NavigationFactory.getInstance().showMyProfile(getActivity());
                }
            }
        });

        final SwitchCompat offlineSwitch = (SwitchCompat) getView().findViewById(R.id.toggleSwitch);
        // A checked switch means offline mode, so it starts checked when no user is logged in.
        offlineSwitch.setChecked(!isLoggedIn);
        offlineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // For basic subscriptions the switch is reverted to unchecked with its listener
                // detached, so resetting it does not re-enter this handler. The listener is then
                // reattached and the upgrade dialog is shown.
                if (UserSession.getInstance().getUserSubscription().isBasicSubscription()) {
                    offlineSwitch.setOnCheckedChangeListener(null);
                    offlineSwitch.setChecked(false);
                    offlineSwitch.setOnCheckedChangeListener(this);

                    closeDrawer();
                    UpgradeFullscreenDialog.show(getActivity());
                } else {
                    if (isChecked) {
                        LocalyticsService.getInstance().tagEventLeftMenu("Activate Offline Mode");
                        MiscFactory.getInstance().goOffline(getActivity());
                    } else {
                        LocalyticsService.getInstance().tagEventLeftMenu("Deactivate Offline Mode");
                        MiscFactory.getInstance().goOnline(getActivity());
                    }
                }
            }
        });

        // Make the whole view clickable and toggle offline mode when user clicks on the view.
        View offlineView = getView().findViewById(R.id.offlineView);
        offlineView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // toggle fires the checked-change listener, so a tap on the row goes through the
                // same subscription check as a tap on the switch.
                offlineSwitch.toggle();
            }
        });
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(mFragmentContainerView);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Uses the session login's user id without a null check and subscribes again on every
        // resume.
        Observable<User> observable = UserModule.getInstance().getUserObservable(UserSession.getInstance().getLogin().getUserId());

        mSubscription = observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<User>() {
                    @Override
                    public void onNext(User user) {
                        // A null emission keeps the previously loaded user. updateProfileInfo
                        // still runs and returns early if no user has arrived yet.
                        if (user != null) {
                            mUser = user;
                        }

                        updateProfileInfo();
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

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The toggle exists only when setUp received a toolbar.
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void updateProfileInfo() {
        if (mUser == null) {
            return;
        }

        // Uses getView directly, so this must run while the view exists.
        CircleImageView profileImage = (CircleImageView) getView().findViewById(R.id.profileImage);
        TextView profileName = (TextView) getView().findViewById(R.id.profileName);
        TextView profileSubscriptionType = (TextView) getView().findViewById(R.id.profileSubscriptionType);

        profileName.setText(mUser.getDisplayName(getActivity()));

        int imageSize = ArtworkCache.getInstance().getSize(R.dimen.left_menu_profile_image_size);
        int defaultImageResourceId = R.drawable.profile_placeholder;
        ImageUtils.loadUserImage(mUser, imageSize)
                .fit()
                .error(defaultImageResourceId)
                .placeholder(defaultImageResourceId)
                .into(profileImage);

        // Like MyProfileFragment, the subscription type is read from the session rather than from
        // mUser.
        profileSubscriptionType.setText(UserSession.getInstance().getUserSubscription().getSubscription().getType());
    }

    /**
     * fragmentId names the drawer's own view in the activity layout; it becomes the drawer that
     * closeDrawer and isDrawerOpen act on.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setTitle(null);

        if (toolbar != null) {
            mDrawerToggle = new ActionBarDrawerToggle(
                    getActivity(),                    /* host Activity */
                    mDrawerLayout,                    /* DrawerLayout object */
                    toolbar,
                    R.string.app_name,  /* "open drawer" description for accessibility */
                    R.string.app_name  /* "close drawer" description for accessibility */
            );

            // syncState is posted rather than called directly, so it runs after the current setup
            // step has finished.
            mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    mDrawerToggle.syncState();
                }
            });

            // Registering the toggle as the drawer listener lets it follow the drawer's open and
            // close events.
            mDrawerLayout.setDrawerListener(mDrawerToggle);
        }
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    private ActionBar getActionBar() {
        return ((ActionBarActivity) getActivity()).getSupportActionBar();
    }

    private void onDrawerListItemClicked(DrawerListItem selectedItem) {
        closeDrawer();

        // Read once before the switch, and only OFFLINE_CONTENT and MY_FRIENDS consult it.
        final boolean isBasicSubscription = UserSession.getInstance().getUserSubscription().isBasicSubscription();

        // DEBUG_OPTIONS and items without a case leave action at this initial value, and that
        // value is still tagged at the end.
        String action = "";

        switch (selectedItem) {
            case HOME:
                action = "Whats New";
                NavigationFactory.getInstance().showHome(getActivity());
                break;
            // The PLAYLISTS item opens the moods screen and is tagged as "Moods".
            case PLAYLISTS:
                action = "Moods";
                NavigationFactory.getInstance().showMoods(getActivity());
                break;
            case GENRES:
                action = "Genres";
                NavigationFactory.getInstance().showGenres(getActivity());
                break;
            case MY_MUSIC:
                action = "My Music";
                NavigationFactory.getInstance().showMyMusic(getActivity());
                break;
            case OFFLINE_CONTENT:
                action = "Offline Content";
                // Basic subscribers get the upgrade dialog instead, but the action is still tagged
                // as "Offline Content".
                if (isBasicSubscription) {
                    UpgradeFullscreenDialog.show(getActivity());
                } else {
                    NavigationFactory.getInstance().showOfflineContent(getActivity());
                }
                break;
            case IXDAVAN_AUDIO_SEARCH:
                action = "Audio Search";
                NavigationFactory.getInstance().showMusicSearch(getActivity());
                break;
            case POPYOULAR_REVIEWS:
                action = "Popyoular";
                NavigationFactory.getInstance().showCriticsFavorites(getActivity());
                break;
            case MY_FRIENDS:
                action = "My Friends";
                if (isBasicSubscription) {
                    UpgradeFullscreenDialog.show(getActivity());
                } else {
                    NavigationFactory.getInstance().showFriends(getActivity());
                }
                break;
            case SETTINGS:
                action = "Settings";
                NavigationFactory.getInstance().showSettings(getActivity());
                break;
            case TRY_TIDAL:
                action = "Try TIDAL";
                DialogFactory.getInstance().showConversionToTidalDialog(
                        getActivity(),
                        getFragmentManager());
                break;

            case DEBUG_OPTIONS:
                NavigationFactory.getInstance().showDebugOptions(getActivity());
                break;
            default:
                break;
        }

        // Tagged after the switch for every item, whether the user navigated or was shown a
        // dialog.
        LocalyticsService.getInstance().tagEventLeftMenu(action);
    }
}
