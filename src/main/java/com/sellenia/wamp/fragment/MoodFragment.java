/*
 * Shows one mood: a header with its banner image, icon character and name, and below it the mood's
 * editorial playlists placed into R.id.playlists. The EditorialItem travels in the fragment
 * arguments, is read back in onCreate, and is used once the activity exists, after initView has
 * inflated the header. The header is not added to this fragment's own view; it is handed to the
 * playlists fragment as its parallax header.
 */
package com.sellenia.wamp.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.cache.ArtworkCache;
import com.sellenia.wamp.factory.MiscFactory;
import com.sellenia.wamp.model.EditorialItem;
import com.sellenia.wamp.util.EditorialItemUtils;
import com.sellenia.wamp.util.ImageUtils;
import com.sellenia.wamp.widgets.FontTextView;

public class MoodFragment extends BaseFragment {

    public static final String TAG = MoodFragment.class.getSimpleName();
    /**
     * Argument key under which newInstance stores the item and onCreate reads it back.
     */
    private static final String ARG_EDITORIAL_ITEM = "editorialItem";

    /**
     * Item limit passed to the playlists fragment in setContent.
     */
    private static final int LIMIT = 20;
    private static final String TYPE_MOODS = "moods";

    private FrameLayout mHeader;
    private ImageView mArtwork;
    private FontTextView mIcon;
    private TextView mName;
    private EditorialItem mEditorialItem;

    /**
     * If a fragment is already registered under TAG, it is returned unchanged and editorialItem is
     * not applied to it.
     */
    public static MoodFragment getInstance(FragmentManager fm, EditorialItem editorialItem) {
        MoodFragment fragment = (MoodFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = newInstance(editorialItem);
        }
        return fragment;
    }

    public static MoodFragment newInstance(EditorialItem editorialItem) {
        MoodFragment fragment = new MoodFragment();
        Bundle args = new Bundle();
        // Stored as a Serializable in the arguments, which the framework keeps when it recreates
        // the fragment.
        args.putSerializable(ARG_EDITORIAL_ITEM, editorialItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mEditorialItem = (EditorialItem) getArguments().get(ARG_EDITORIAL_ITEM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mood, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        // initView must run first, since setContent writes into the header views that initView
        // binds.
        setContent();
    }

    private void initView() {
        // getView() is passed only to supply layout parameters. Because attachToRoot is false, the
        // header stays detached until the playlists fragment takes it. The cast requires the
        // layout's root to be a FrameLayout.
        mHeader = (FrameLayout) LayoutInflater.from(getActivity()).inflate(R.layout.fragment_mood_header, (FrameLayout) getView(), false);
        mArtwork = (ImageView) mHeader.findViewById(R.id.artwork);
        mIcon = (FontTextView) mHeader.findViewById(R.id.icon);
        mName = (TextView) mHeader.findViewById(R.id.name);
    }

    private void setContent() {
        // The banner is requested at the full screen width.
        int width = ArtworkCache.getInstance().getSize(R.dimen.size_screen_width);
        ImageUtils.loadMoodBannerImage(mEditorialItem, width).fit().into(mArtwork);

        mIcon.setText(EditorialItemUtils.getMoodCharacter(mEditorialItem));
        mName.setText(mEditorialItem.getName());

        // The final argument is true only when MiscFactory does not report a tablet.
        EditorialPlaylistsFragment fragment = EditorialPlaylistsFragment.showInstance(
                getFragmentManager(),
                TYPE_MOODS,
                mEditorialItem.getPath(),
                true,
                true,
                LIMIT,
                R.id.playlists,
                !MiscFactory.getInstance().isTablet()
        );
        fragment.setParallaxHeader(mHeader);
    }
}
