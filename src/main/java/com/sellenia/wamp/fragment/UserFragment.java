/*
 * Shows a user's profile, with the title, a round profile image and the name taken from a User,
 * over a FriendViewPagerAdapter keyed by the user id. It can be built from a full User, which also
 * supplies the id, or from just an id. In the id-only case mUser stays null here and updateUser
 * draws nothing. getInstance reuses a fragment already registered under TAG before building a new
 * one.
 */
package com.sellenia.wamp.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.adapter.FriendViewPagerAdapter;
import com.sellenia.wamp.cache.ArtworkCache;
import com.sellenia.wamp.model.User;
import com.sellenia.wamp.util.ImageUtils;
import com.sellenia.wamp.widgets.CircleImageView;

public class UserFragment extends AbstractUserFragment {
    public static final String ARG_USER = "user";
    public static final String ARG_USER_ID = "user_id";

    public static final String TAG = UserFragment.class.getSimpleName();

    /**
     * If a fragment is already registered under TAG it is returned as is, and the given user is
     * ignored.
     */
    public static UserFragment getInstance(FragmentManager fragmentManager, User user) {
        UserFragment fragment = (UserFragment) fragmentManager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = UserFragment.newInstance(user);
        }

        return fragment;
    }

    public static UserFragment getInstance(FragmentManager fragmentManager, int userId) {
        UserFragment fragment = (UserFragment) fragmentManager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = UserFragment.newInstance(userId);
        }

        return fragment;
    }

    public static UserFragment newInstance(User user) {
        UserFragment fragment = new UserFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARG_USER, user);
        fragment.setArguments(args);

        return fragment;
    }

    public static UserFragment newInstance(int userId) {
        UserFragment fragment = new UserFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_USER_ID, userId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // ARG_USER wins when both keys are present; the id comes from the user and is narrowed
            // with an int cast.
            if (getArguments().containsKey(ARG_USER)) {
                mUser = (User) getArguments().getSerializable(ARG_USER);
                mUserId = (int) mUser.getId();
            } else if (getArguments().containsKey(ARG_USER_ID)) {
                mUserId = getArguments().getInt(ARG_USER_ID);
            }
        }
    }

    @Override
    public void initAdapter() {
        // Reads mUserId, which is only set from the arguments in onCreate, so this must run after
        // onCreate.
        mAdapter = new FriendViewPagerAdapter(getChildFragmentManager(), getResources(), mUserId);
    }

    @Override
    public void updateUser() {
        // Does nothing when only an id was given.
        if (mUser != null) {
            setTitle(mUser.getDisplayName(getActivity()));
            CircleImageView imgView = (CircleImageView) getView().findViewById(R.id.profileImage);
            TextView textView = (TextView) getView().findViewById(R.id.profileName);

            int itemSize = ArtworkCache.getInstance().getSize(R.dimen.user_fragment_image_size);
            // The same drawable is shown while the image loads and if loading fails; fit sizes the
            // image to the view.
            int resId = R.drawable.profile_placeholder;
            ImageUtils.loadUserImage(mUser, itemSize)
                    .fit()
                    .error(resId)
                    .placeholder(resId)
                    .into(imgView);

            textView.setText(mUser.getDisplayName(getActivity()));
        }
    }
}
