/*
 * Coordinates one artist page built from five child presenters: top tracks, three album lists
 * split by filter, and similar artists. The constructor creates each child with a page size taken
 * from integer resources, and each child reports back through dataLoadedFor or dataErrorFor.
 * Rendering waits until all five children are finished, then shows each section that has data and
 * hides the loading indicator. Saved state is written and read per child under that child's own
 * unique id, so saving and restoring must use the same ids. The "more" button handlers tag
 * analytics and then open the full list for one section.
 */
package com.sellenia.wamp.presenter;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.sellenia.wamp.App;
import com.sellenia.wamp.R;
import com.sellenia.wamp.factory.MiscFactory;
import com.sellenia.wamp.factory.NavigationFactory;
import com.sellenia.wamp.model.Artist;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.util.ToastUtils;
import com.sellenia.wamp.views.ArtistDiscographyPage;

public class ArtistDiscographyPresenter extends ParentPresenter
{
    private ArtistDiscographyPage mPage;
    private Artist mArtist;

    /**
     * Any child's network failure sets this flag, and it is read only once all children have
     * finished, so several failures still produce a single toast.
     */
    private boolean mNetworkErrorOccurred;

    private ArtistTracksPresenter mArtistTracksPresenter;
    private ArtistAlbumsPresenter mOwnArtistAlbumsPresenter, mEpAndSinglesArtistAlbumsPresenter, mOtherArtistAlbumsPresenter;
    private ArtistSimilarArtistsPresenter mArtistSimilarArtistsPresenter;

    public ArtistDiscographyPresenter(ArtistDiscographyPage page, Artist artist)
    {
        mPage = page;
        mArtist = artist;

        mArtistTracksPresenter = new ArtistTracksPresenter(this, artist.getArtistId(), App.getInstance().getResources().getInteger(R.integer.artist_fragment_number_of_tracks));
        mOwnArtistAlbumsPresenter = new ArtistAlbumsPresenter(this, artist.getArtistId(), "ALBUMS", App.getInstance().getResources().getInteger(R.integer.artist_fragment_number_of_albums));
        mEpAndSinglesArtistAlbumsPresenter = new ArtistAlbumsPresenter(this, artist.getArtistId(), "EPSANDSINGLES", App.getInstance().getResources().getInteger(R.integer.artist_fragment_number_of_eps_and_singles));
        mOtherArtistAlbumsPresenter = new ArtistAlbumsPresenter(this, artist.getArtistId(), "COMPILATIONS", App.getInstance().getResources().getInteger(R.integer.artist_fragment_number_of_other_albums));
        mArtistSimilarArtistsPresenter = new ArtistSimilarArtistsPresenter(this, artist.getArtistId(), App.getInstance().getResources().getInteger(R.integer.artist_fragment_number_of_similar_Artists));
    }

    /**
     * Success and error from any child both lead to handleDataLoaded, which does nothing until the
     * last child has finished; for example, if tracks answer first, the other four are still
     * unfinished and the page keeps its loading view.
     */
    @Override
    public void dataLoadedFor(Presenter presenter)
    {
        handleDataLoaded();
    }

    @Override
    public void dataErrorFor(Presenter presenter, RestError error)
    {
        // Only network errors are remembered here; other error kinds are not flagged.
        if (error.isNetworkError())
            mNetworkErrorOccurred = true;

        handleDataLoaded();
    }

    @Override
    public void loadBundleData(Bundle bundle)
    {
        // A null bundle means there is no saved state, so everything is fetched; otherwise each
        // child restores under the same id that onSaveInstanceState used.
        if (bundle != null)
        {
            mArtistTracksPresenter.loadBundleData(bundle, mArtistTracksPresenter.getUniqueId());
            mOwnArtistAlbumsPresenter.loadBundleData(bundle, mOwnArtistAlbumsPresenter.getUniqueId());
            mEpAndSinglesArtistAlbumsPresenter.loadBundleData(bundle, mEpAndSinglesArtistAlbumsPresenter.getUniqueId());
            mOtherArtistAlbumsPresenter.loadBundleData(bundle, mOtherArtistAlbumsPresenter.getUniqueId());
            mArtistSimilarArtistsPresenter.loadBundleData(bundle, mArtistSimilarArtistsPresenter.getUniqueId());

            loadItemsFromBundle();
        }
        else
        {
            loadData();
        }
    }

    /**
     * Restored state is shown only if every child has data; otherwise loadData fetches again,
     * skipping children that already restored data.
     */
    public void loadItemsFromBundle()
    {
        if (hasData())
            handleDataLoaded();
        else
            loadData();
    }
    
    @Override
    public boolean hasData()
    {
        // This is stricter than the check in handleDataLoaded: a finished child with no data makes
        // it false, so a restored page with one empty section fetches that section again.
        return mArtistTracksPresenter.finished && mOwnArtistAlbumsPresenter.finished && mEpAndSinglesArtistAlbumsPresenter.finished && mOtherArtistAlbumsPresenter.finished && mArtistSimilarArtistsPresenter.finished && mArtistTracksPresenter.hasData() && mOwnArtistAlbumsPresenter.hasData() && mEpAndSinglesArtistAlbumsPresenter.hasData() && mOtherArtistAlbumsPresenter.hasData() && mArtistSimilarArtistsPresenter.hasData();
    }

    public void handleDataLoaded()
    {
        if (mArtistTracksPresenter.finished && mOwnArtistAlbumsPresenter.finished && mEpAndSinglesArtistAlbumsPresenter.finished && mOtherArtistAlbumsPresenter.finished && mArtistSimilarArtistsPresenter.finished)
        {
            if (mNetworkErrorOccurred)
                ToastUtils.showNetworkError();

            // The header is shown only when the device is not in landscape.
            if (!MiscFactory.getInstance().isLandscape())
                mPage.showHeader(mArtist);

            // A section whose child has no data gets no show call.
            if (mArtistTracksPresenter.hasData())
                mPage.showTracks(mArtistTracksPresenter.getItems());

            if (mOwnArtistAlbumsPresenter.hasData())
                mPage.showAlbums(mOwnArtistAlbumsPresenter.getItems());

            if (mEpAndSinglesArtistAlbumsPresenter.hasData())
                mPage.showEpsAndSingles(mEpAndSinglesArtistAlbumsPresenter.getItems());

            if (mOtherArtistAlbumsPresenter.hasData())
                mPage.showOtherAlbums(mOtherArtistAlbumsPresenter.getItems());

            if (mArtistSimilarArtistsPresenter.hasData())
                mPage.showSimilarArtists(mArtistSimilarArtistsPresenter.getItems());

            // Loading is hidden only here, after every child has finished, which pairs with
            // showLoading in loadData.
            mPage.hideLoading();
        }
    }

    private void loadData()
    {
        // The loading view stays up until handleDataLoaded sees all five children finished.
        mPage.showLoading();
        
        // Children that already hold data are not fetched again, which keeps restored sections and
        // avoids repeat requests.
        if (!mArtistTracksPresenter.hasData())
            mArtistTracksPresenter.loadInitial();
        
        if (!mOwnArtistAlbumsPresenter.hasData())
            mOwnArtistAlbumsPresenter.loadInitial();
        
        if (!mEpAndSinglesArtistAlbumsPresenter.hasData())
            mEpAndSinglesArtistAlbumsPresenter.loadInitial();
        
        if (!mOtherArtistAlbumsPresenter.hasData())
            mOtherArtistAlbumsPresenter.loadInitial();
        
        if (!mArtistSimilarArtistsPresenter.hasData())
            mArtistSimilarArtistsPresenter.loadInitial();
    }

    /**
     * These must use the same getUniqueId keys as loadBundleData; the three album presenters
     * differ only by their filter in the id.
     */
    public void onSaveInstanceState(Bundle outState)
    {
        mArtistTracksPresenter.saveBundleData(outState, mArtistTracksPresenter.getUniqueId());
        mOwnArtistAlbumsPresenter.saveBundleData(outState, mOwnArtistAlbumsPresenter.getUniqueId());
        mEpAndSinglesArtistAlbumsPresenter.saveBundleData(outState, mEpAndSinglesArtistAlbumsPresenter.getUniqueId());
        mOtherArtistAlbumsPresenter.saveBundleData(outState, mOtherArtistAlbumsPresenter.getUniqueId());
        mArtistSimilarArtistsPresenter.saveBundleData(outState, mArtistSimilarArtistsPresenter.getUniqueId());
    }
    
    @Override
    public void onDestroy()
    {
        // Destruction is passed on to all five children.
        mArtistTracksPresenter.onDestroy();
        mOwnArtistAlbumsPresenter.onDestroy();
        mEpAndSinglesArtistAlbumsPresenter.onDestroy();
        mOtherArtistAlbumsPresenter.onDestroy();
        mArtistSimilarArtistsPresenter.onDestroy();
    }

    public ArtistTracksPresenter getArtistTracksPresenter()
    {
        return mArtistTracksPresenter;
    }

    public ArtistAlbumsPresenter getOwnAlbumsPresenter()
    {
        return mOwnArtistAlbumsPresenter;
    }

    public ArtistAlbumsPresenter getEpSinglesAlbumsPresenter()
    {
        return mEpAndSinglesArtistAlbumsPresenter;
    }

    public ArtistAlbumsPresenter getOtherAlbumsPresenter()
    {
        return mOtherArtistAlbumsPresenter;
    }

    public ArtistSimilarArtistsPresenter getArtistSimilarArtistsPresenter()
    {
        return mArtistSimilarArtistsPresenter;
    }

    /**
     * Each "more" handler records the section on the page-summary event, sets the current
     * analytics section and tags the more button before navigating; its section name must stay in
     * step with ArtistAlbumsPresenter.getSectionName and with the children's onContextItemSelected
     * handlers.
     */
    public void tracksMoreClicked(FragmentActivity activity)
    {
        LocalyticsService.getInstance().addEventAttribute("Artist Page Summary", "Viewed Tracks", "Yes");
        LocalyticsService.getInstance().setCurrentSection("Tracks");
        LocalyticsService.getInstance().tagEventMoreButton();
        
        NavigationFactory.getInstance().showArtistTracks(activity, mArtist);
    }

    public void albumsMoreClicked(FragmentActivity activity)
    {
        LocalyticsService.getInstance().addEventAttribute("Artist Page Summary", "Viewed Albums", "Yes");
        LocalyticsService.getInstance().setCurrentSection("Albums");
        LocalyticsService.getInstance().tagEventMoreButton();

        // The filter string passed on must be one of the three values ArtistAlbumsPresenter
        // recognises.
        NavigationFactory.getInstance().showArtistAlbums(activity, mArtist, "ALBUMS");
    }

    public void epsAndSinglesMoreClicked(FragmentActivity activity)
    {
        LocalyticsService.getInstance().addEventAttribute("Artist Page Summary", "Viewed EP & Singles", "Yes");
        LocalyticsService.getInstance().setCurrentSection("Eps");
        LocalyticsService.getInstance().tagEventMoreButton();

        NavigationFactory.getInstance().showArtistAlbums(activity, mArtist, "EPSANDSINGLES");
    }

    public void otherAlbumsMoreClicked(FragmentActivity activity)
    {
        LocalyticsService.getInstance().addEventAttribute("Artist Page Summary", "Viewed Other Albums", "Yes");
        LocalyticsService.getInstance().setCurrentSection("Other");
        LocalyticsService.getInstance().tagEventMoreButton();

        NavigationFactory.getInstance().showArtistAlbums(activity, mArtist, "COMPILATIONS");
    }

    public void similarArtistsMoreClicked(FragmentActivity activity)
    {
        LocalyticsService.getInstance().addEventAttribute("Artist Page Summary", "Viewed Similar", "Yes");
        LocalyticsService.getInstance().setCurrentSection("Similar");
        LocalyticsService.getInstance().tagEventMoreButton();

        NavigationFactory.getInstance().showArtistSimilarArtists(activity, mArtist);
    }
    
    @Override
    public String getUniqueId()
    {
        // This is just the artist id, unlike the children, whose ids are prefixed with their class
        // name.
        return String.valueOf(mArtist.getArtistId());
    }
}
