/*
 * Builds one genre page from an EditorialItem passed in the arguments. The page has a header image
 * sized from dimension resources, the genre name, and up to three sections (playlists, albums,
 * tracks). Each section appears only when the item's matching flag is true. Each section's header
 * and list are child fragments placed through getFragmentManager() into containers of this layout,
 * and tapping a section header opens the full list for the genre's path. initView finds the views
 * in onActivityCreated, and setContent fills them on every onResume. The play button delegates to
 * the tracks section fragment kept by setContent.
 */
package com.sellenia.wamp.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.cache.ArtworkCache;
import com.sellenia.wamp.factory.NavigationFactory;
import com.sellenia.wamp.model.EditorialItem;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.util.ImageUtils;

public class GenreFragment extends BaseFragment {
    public static final String TAG = GenreFragment.class.getSimpleName();
    /**
     * Bundle key for the serialized item, which onCreate reads back so the item survives
     * re-creation.
     */
    private static final String ARG_EDITORIAL_ITEM = "editorialItem";
    /**
     * Passed to the section fragments and to navigation, together with the item's path, to select
     * genre content.
     */
    private static final String TYPE_GENRES = "genres";
    private FrameLayout mHeader;
    private ImageView mArtwork;
    private TextView mName;
    private TextView mPlayButton;
    private EditorialItem mEditorialItem;
    /**
     * Set only when the tracks section is built. While it is null, the play button does nothing.
     */
    private EditorialTracksFragment mTracksFragment;

    /**
     * An instance already present under TAG is returned as is, even if it was made for another
     * item; editorialItem is used only when none exists.
     */
    public static GenreFragment getInstance(FragmentManager fragmentManager, EditorialItem editorialItem) {
        GenreFragment instance = (GenreFragment) fragmentManager.findFragmentByTag(TAG);
        if (instance == null) {
            instance = newInstance(editorialItem);
        }
        return instance;
    }

    public static GenreFragment newInstance(EditorialItem editorialItem) {
        GenreFragment instance = new GenreFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARG_EDITORIAL_ITEM, editorialItem);
        instance.setArguments(args);

        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setContent dereferences mEditorialItem, so the fragment has to be created through
        // newInstance.
        if (getArguments() != null) {
            mEditorialItem = (EditorialItem) getArguments().getSerializable(ARG_EDITORIAL_ITEM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_genre, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so sizes, texts and sections are applied again each time.
        // HeaderFragment.showInstance leaves containers that already hold a header alone.
        setContent();
    }

    @Override
    public void onClick(View v) {
        // Only the play button is handled here; every other view goes to BaseFragment.
        if (v.equals(mPlayButton)) {
            if (mTracksFragment != null) {
                mTracksFragment.playTracks();
            }
        } else {
            super.onClick(v);
        }
    }

    private void initView() {
        mHeader = (FrameLayout) getView().findViewById(R.id.header);
        mArtwork = (ImageView) getView().findViewById(R.id.artwork);
        mName = (TextView) getView().findViewById(R.id.name);
        mPlayButton = (TextView) getView().findViewById(R.id.playButton);

        // The fragment itself listens, so taps are routed through onClick above.
        mPlayButton.setOnClickListener(this);
    }

    private void setContent() {
        // Both sizes come from dimension resources through ArtworkCache, and the same width sizes
        // both the header and the image request.
        int width = ArtworkCache.getInstance().getSize(R.dimen.size_screen_width);
        int height = ArtworkCache.getInstance().getSize(R.dimen.size_genre_header_image_height);

        // resize header to image width x height
        mHeader.setLayoutParams(new LinearLayout.LayoutParams(width, height));

        // load and resize image
        ImageUtils.loadGenreBannerImage(mEditorialItem, width)
                .fit()
                .into(mArtwork);

        mName.setText(mEditorialItem.getName());

        // The button follows the same hasTracks flag that creates mTracksFragment further down, so
        // a visible button has a tracks fragment behind it after this call.
        if (mEditorialItem.getHasTracks()) {
            mPlayButton.setVisibility(View.VISIBLE);
        } else {
            mPlayButton.setVisibility(View.GONE);
        }

        // Section views are changed only when their flag is true; for absent sections the layout's
        // own visibility is left unchanged.
        if (mEditorialItem.getHasPlaylists()) {
            FrameLayout playlistsTitle = (FrameLayout) getView().findViewById(R.id.playlistsTitle);
            FrameLayout playlists = (FrameLayout) getView().findViewById(R.id.playlists);

            playlistsTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LocalyticsService.getInstance().setCurrentSection("Playlists");
                    LocalyticsService.getInstance().tagEventMoreButton();
                    NavigationFactory.getInstance().showPlaylists(getActivity(), TYPE_GENRES, mEditorialItem.getPath(), mEditorialItem.getName());
                }
            });

            // The char becomes the header's icon text. The container id makes the header's tag
            // unique, so each container gets at most one header.
            HeaderFragment.showInstance(getFragmentManager(), 'M', getString(R.string.playlists), R.id.playlistsTitle);

            // Shows only as many playlists as the genre_fragment_number_of_playlists integer
            // allows; tapping the section header opens the full list.
            EditorialPlaylistsFragment.showInstance(
                    getFragmentManager(),
                    TYPE_GENRES,
                    mEditorialItem.getPath(),
                    false,
                    false,
                    getResources().getInteger(R.integer.genre_fragment_number_of_playlists),
                    R.id.playlists,
                    false
            );

            playlistsTitle.setVisibility(View.VISIBLE);
            playlists.setVisibility(View.VISIBLE);
        }

        if (mEditorialItem.getHasAlbums()) {
            FrameLayout albumsTitle = (FrameLayout) getView().findViewById(R.id.albumsTitle);
            FrameLayout albums = (FrameLayout) getView().findViewById(R.id.albums);

            albumsTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LocalyticsService.getInstance().setCurrentSection("Albums");
                    LocalyticsService.getInstance().tagEventMoreButton();
                    NavigationFactory.getInstance().showAlbums(getActivity(), TYPE_GENRES, mEditorialItem.getPath(), mEditorialItem.getName());
                }
            });

            HeaderFragment.showInstance(getFragmentManager(), 'A', getString(R.string.albums), R.id.albumsTitle);

            // Limited by genre_fragment_number_of_albums in the same way as the playlists section.
            EditorialAlbumsFragment.showInstance(
                    getFragmentManager(),
                    TYPE_GENRES,
                    mEditorialItem.getPath(),
                    false,
                    false,
                    getResources().getInteger(R.integer.genre_fragment_number_of_albums),
                    R.id.albums);

            albumsTitle.setVisibility(View.VISIBLE);
            albums.setVisibility(View.VISIBLE);
        }

        if (mEditorialItem.getHasTracks()) {
            FrameLayout tracksTitle = (FrameLayout) getView().findViewById(R.id.tracksTitle);
            FrameLayout tracks = (FrameLayout) getView().findViewById(R.id.tracks);

            tracksTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LocalyticsService.getInstance().setCurrentSection("Tracks");
                    LocalyticsService.getInstance().tagEventMoreButton();
                    NavigationFactory.getInstance().showTracks(getActivity(), TYPE_GENRES, mEditorialItem.getPath(), mEditorialItem.getName());
                }
            });

            HeaderFragment.showInstance(getFragmentManager(), 'G', getString(R.string.tracks), R.id.tracksTitle);

            // The returned fragment is kept so that the play button can call playTracks on it.
            mTracksFragment = EditorialTracksFragment.showInstance(
                    getFragmentManager(),
                    TYPE_GENRES,
                    mEditorialItem.getPath(),
                    false,
                    false,
                    getResources().getInteger(R.integer.genre_fragment_number_of_tracks),
                    R.id.tracks);

            tracksTitle.setVisibility(View.VISIBLE);
            tracks.setVisibility(View.VISIBLE);
        }
    }
}
