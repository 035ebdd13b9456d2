/*
 * Shows the logged-in user's own profile in the AbstractUserFragment layout. onCreate takes the
 * user id from the session, initAdapter builds the pager adapter, and initView shows an
 * edit-profile button that opens the editor. updateUser fills in the picture and display name from
 * mUser, and the subscription type from the session. It does nothing until both a user and a view
 * are present.
 */
package com.sellenia.wamp.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.adapter.MyMusicViewPagerAdapter;
import com.sellenia.wamp.cache.ArtworkCache;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.factory.NavigationFactory;
import com.sellenia.wamp.util.ImageUtils;
import com.sellenia.wamp.widgets.CircleImageView;

public class MyProfileFragment extends AbstractUserFragment {

    public static final String TAG = MyProfileFragment.class.getSimpleName();

    public static MyProfileFragment getInstance(FragmentManager fragmentManager) {
        MyProfileFragment myProfileFragment = (MyProfileFragment) fragmentManager.findFragmentByTag(TAG);

        if (myProfileFragment == null) {
            myProfileFragment = newInstance();
        }

        return myProfileFragment;
    }

    public static MyProfileFragment newInstance() {
        return new MyProfileFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires an active login. The getLogin result is used without a null check.
        mUserId = UserSession.getInstance().getLogin().getUserId();
    }

    @Override
    public void initAdapter() {
        // Passes false for the third flag, whereas MyMusicFragment passes true for the same
        // adapter.
        mAdapter = new MyMusicViewPagerAdapter(getChildFragmentManager(), getResources(), false);
    }

    @Override
    protected void initView() {
        super.initView();

        TextView editProfileButton = (TextView) getView().findViewById(R.id.editProfile);
        editProfileButton.setVisibility(View.VISIBLE);
        editProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationFactory.getInstance().showEditProfile(getActivity());
            }
        });
    }

    @Override
    public void updateUser() {
        // May be called before the user has loaded or after the view is gone; in either case it
        // returns without touching any views.
        if (mUser == null || getView() == null) {
            return;
        }

        CircleImageView profileImageView = (CircleImageView) getView().findViewById(R.id.profileImage);
        TextView profileNameTextView = (TextView) getView().findViewById(R.id.profileName);
        TextView profileSubscriptionTypeTextView = (TextView) getView().findViewById(R.id.profileSubscriptionType);

        int imageSize = ArtworkCache.getInstance().getSize(R.dimen.user_fragment_image_size);
        int defaultImageResourceId = R.drawable.profile_placeholder;
        // The placeholder drawable is shown while loading and is also the error image, so a failed
        // load looks the same as the default picture.
        ImageUtils.loadUserImage(mUser, imageSize)
                .fit()
                .error(defaultImageResourceId)
                .placeholder(defaultImageResourceId)
                .into(profileImageView);

        profileNameTextView.setText(mUser.getDisplayName(getActivity()));

        // The subscription type comes from the session rather than from mUser.
        profileSubscriptionTypeTextView.setText(UserSession.getInstance().getUserSubscription().getSubscription().getType());
        profileSubscriptionTypeTextView.setVisibility(View.VISIBLE);
    }
}
