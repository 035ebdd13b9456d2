/*
 * Displays an artist's discography page as a set of child fragments driven by
 * ArtistDiscographyPresenter. onCreate builds the presenter from the Artist in the arguments.
 * onActivityCreated arms scroll restoration and asks the presenter to load from held or saved
 * state. The presenter calls back through the ArtistDiscographyPage methods to toggle loading,
 * show the header and fill each section (tracks, albums, EPs and singles, appears-on, similar
 * artists). Each section gets a header and a compact child fragment, and that child receives its
 * sub-presenter. Title clicks are forwarded to the presenter with the activity. The scroll offset
 * is stored in onPause and presenter state in onSaveInstanceState.
 */
package com.sellenia.wamp.fragment.artist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.sellenia.wamp.R;
import com.sellenia.wamp.factory.MiscFactory;
import com.sellenia.wamp.fragment.BaseFragment;
import com.sellenia.wamp.fragment.HeaderFragment;
import com.sellenia.wamp.model.Album;
import com.sellenia.wamp.model.Artist;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.presenter.ArtistDiscographyPresenter;
import com.sellenia.wamp.views.ArtistDiscographyPage;

import java.util.List;

public class ArtistDiscographyFragment extends BaseFragment implements ArtistDiscographyPage {
    public static final String TAG = ArtistDiscographyFragment.class.getSimpleName();

    @InjectView(R.id.scrollView)
    protected ScrollView mScrollView;
    @InjectView(R.id.artistDiscographyHeader)
    protected FrameLayout mArtistHeader;
    @InjectView(R.id.progressBar)
    protected ProgressBar mProgressBar;
    /**
     * Each divider is set VISIBLE by its section's show method; nothing in this class hides it
     * again.
     */
    @InjectView(R.id.tracksDivider)
    protected View tracksDivider;
    @InjectView(R.id.albumsDivider)
    protected View albumsDivider;
    @InjectView(R.id.epsAndSinglesDivider)
    protected View epsAndSinglesDivider;
    @InjectView(R.id.otherAlbumsDivider)
    protected View otherAlbumsDivider;
    @InjectView(R.id.similarArtistsDivider)
    protected View similarArtistsDivider;
    /**
     * Created in onCreate; onActivityCreated, the click handlers and the lifecycle forwards all
     * rely on it existing.
     */
    private ArtistDiscographyPresenter mPresenter;

    public ArtistDiscographyFragment() {
        isStateFul = true;
    }

    public static ArtistDiscographyFragment newInstance(Artist artist) {
        ArtistDiscographyFragment fragment = new ArtistDiscographyFragment();
        Bundle bundle = new Bundle();
        Artist.toBundle(bundle, artist);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discography, container, false);
        ButterKnife.inject(this, view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the Artist stored by newInstance; the presenter is built here, before any view
        // exists, so it belongs to the fragment rather than to its view.
        Artist artist = Artist.fromBundle(getArguments());
        mPresenter = new ArtistDiscographyPresenter(this, artist);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView runs before loading so the scroll-restore listener is registered before the
        // presenter fills the sections.
        initView();

        // When BaseFragment holds a fragmentInstanceState, it is used in preference to
        // savedInstanceState, which is null on first creation.
        Bundle bundle = fragmentInstanceState != null ? fragmentInstanceState : savedInstanceState;
        mPresenter.loadBundleData(bundle);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the ScrollView's current vertical offset through putFirstVisiblePosition;
        // initView later scrolls back to the value returned by getFirstVisiblePosition.
        putFirstVisiblePosition(mScrollView.getScrollY());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mPresenter.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPresenter.onDestroy();
    }

    @Override
    public String getUniqueFragmentId() {
        // Joins BaseFragment's id and the presenter's id with an underscore; for example, "X" and
        // "42" give "X_42".
        return String.format("%s_%s", super.getUniqueFragmentId(), mPresenter.getUniqueId());
    }

    private void initView() {
        mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself on the first layout, so the scroll restore
                        // happens once rather than on every later layout.
                        mScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // Posting defers scrollTo until the current layout pass has finished, when
                        // the content height is known and the stored offset can be reached.
                        mScrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                mScrollView.scrollTo(0, getFirstVisiblePosition());
                            }
                        });
                    }
                });
    }

    @OnClick(R.id.tracksTitle)
    protected void tracksMoreClicked() {
        mPresenter.tracksMoreClicked(getActivity());
    }

    @OnClick(R.id.albumsTitle)
    protected void albumsMoreClicked() {
        mPresenter.albumsMoreClicked(getActivity());
    }

    @OnClick(R.id.epsAndSinglesTitle)
    protected void epsAndSinglesMoreClicked() {
        mPresenter.epsAndSinglesMoreClicked(getActivity());
    }

    @OnClick(R.id.otherAlbumsTitle)
    protected void otherAlbumsMoreClicked() {
        mPresenter.otherAlbumsMoreClicked(getActivity());
    }

    @OnClick(R.id.similarArtistsTitle)
    protected void similarArtistsMoreClicked() {
        mPresenter.similarArtistsMoreClicked(getActivity());
    }

    @Override
    public void showHeader(Artist artist) {
        mArtistHeader.setVisibility(View.VISIBLE);
        // The header container is made visible before the header fragment is placed into it by id.
        ArtistHeaderFragment.showInstance(getFragmentManager(), artist, R.id.artistDiscographyHeader);
    }

    @Override
    public void showTracks(List<Track> tracks) {
        // Each section shows a HeaderFragment in its title view and a compact list fragment in its
        // content container. It then hands that list the matching sub-presenter from mPresenter.
        HeaderFragment.showInstance(getFragmentManager(), 'G', getString(R.string.tracks), R.id.tracksTitle);
        ArtistTracksFragmentCompact fragment = ArtistTracksFragmentCompact.showInstance(getFragmentManager(), tracks, R.id.tracks);
        fragment.setPresenter(mPresenter.getArtistTracksPresenter());
        // In landscape the tracks divider keeps its layout visibility; the other sections show
        // their dividers in both orientations.
        if (!MiscFactory.getInstance().isLandscape()) {
            tracksDivider.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showAlbums(List<Album> albums) {
        HeaderFragment.showInstance(getFragmentManager(), 'A', getString(R.string.albums), R.id.albumsTitle);
        ArtistAlbumsFragmentCompact fragment = ArtistAlbumsFragmentCompact.showInstance(getFragmentManager(), albums, R.id.albums);
        fragment.setPresenter(mPresenter.getOwnAlbumsPresenter());
        albumsDivider.setVisibility(View.VISIBLE);
    }

    @Override
    public void showEpsAndSingles(List<Album> epsAndSingles) {
        HeaderFragment.showInstance(getFragmentManager(), 'A', getString(R.string.ep_and_singles), R.id.epsAndSinglesTitle);
        ArtistAlbumsFragmentCompact fragment = ArtistAlbumsFragmentCompact.showInstance(getFragmentManager(), epsAndSingles, R.id.epsAndSingles);
        fragment.setPresenter(mPresenter.getEpSinglesAlbumsPresenter());
        epsAndSinglesDivider.setVisibility(View.VISIBLE);
    }

    @Override
    public void showOtherAlbums(List<Album> otherAlbums) {
        HeaderFragment.showInstance(getFragmentManager(), 'A', getString(R.string.appears_on), R.id.otherAlbumsTitle);
        ArtistAlbumsFragmentCompact fragment = ArtistAlbumsFragmentCompact.showInstance(getFragmentManager(), otherAlbums, R.id.otherAlbums);
        fragment.setPresenter(mPresenter.getOtherAlbumsPresenter());
        otherAlbumsDivider.setVisibility(View.VISIBLE);
    }

    @Override
    public void showSimilarArtists(List<Artist> similarArtists) {
        HeaderFragment.showInstance(getFragmentManager(), 'J', getString(R.string.similar_artists), R.id.similarArtistsTitle);
        ArtistSimilarArtistsFragmentCompact fragment = ArtistSimilarArtistsFragmentCompact.showInstance(getFragmentManager(), similarArtists, R.id.similarArtists);
        fragment.setPresenter(mPresenter.getArtistSimilarArtistsPresenter());
        similarArtistsDivider.setVisibility(View.VISIBLE);
    }

    @Override
    public void showLoading() {
        // Loading and content never show together: the scroll view is GONE while the progress bar
        // is visible, and hideLoading reverses both.
        mScrollView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        mScrollView.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
    }
}
