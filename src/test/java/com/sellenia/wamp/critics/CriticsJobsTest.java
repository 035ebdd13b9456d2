/*
 * Drives the app under Robolectric from login through the drawer to the critics' review screens
 * and checks what they show. It covers an album's Reviews tab for one user and the upgrade overlay
 * for another, the reuse of a review row between a bundled and a downloaded logo, and the critics'
 * favourites tabs with one publication's ranked list. AppRun starts the app and follows each newly
 * opened activity, and CollectionSteps logs a named user in and opens drawer entries. The helpers
 * here pick a pager tab and read the order of texts on screen. Screens load asynchronously, so
 * each step waits for a known text before asserting.
 */
package com.sellenia.wamp.critics;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.sellenia.wamp.AggregatedReviewsFragmentActivity;
import com.sellenia.wamp.AlbumFragmentActivity;
import com.sellenia.wamp.AppRun;
import com.sellenia.wamp.CriticsFavoritesFragmentActivity;
import com.sellenia.wamp.HomeFragmentActivity;
import com.sellenia.wamp.MyMusicFragmentActivity;
import com.sellenia.wamp.R;
import com.sellenia.wamp.collection.CollectionSteps;
import com.sellenia.wamp.enums.DrawerListItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static com.sellenia.wamp.AppRun.tap;
import static com.sellenia.wamp.AppRun.texts;
import static com.sellenia.wamp.AppRun.waitFor;
import static com.sellenia.wamp.collection.CollectionSteps.drawer;
import static com.sellenia.wamp.collection.CollectionSteps.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The critics' review jobs (jobs.md J24, J25), from the app's start, against the replacement
 * server and its review feed (replacement.ReviewFeed, data review-data.json): the scores and albums
 * shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CriticsJobsTest {

    /**
     * The rule owns the running app for each test; followTo returns the activity the last action
     * opened.
     */
    @Rule
    public final AppRun run = new AppRun();

    /** The page of a tab screen, chosen as a swipe would: the pager's child in view. */
    private static View page(FragmentActivity activity, int position) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        // false skips the scroll animation, so the new position takes effect once pending work is
        // settled.
        pager.setCurrentItem(position, false);
        AppRun.settle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            // A pager also keeps neighbouring pages as children, and child order need not match
            // position, so the page in view is the child whose left edge equals the pager's scroll
            // offset.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        // No child lines up with the scroll offset, so there is no visible page to return.
        throw new AssertionError("no page in view");
    }

    /** The texts shown in this order, among the given ones. */
    private static List<String> shownOrder(View root, String... among) {
        List<String> order = new ArrayList<>();
        for (String text : texts(root)) {
            // The order comes from the screen, not from among. A text shown more than once counts
            // only at its first place, and texts outside among are ignored.
            if (Arrays.asList(among).contains(text) && !order.contains(text)) {
                order.add(text);
            }
        }
        return order;
    }

    /** My Music, Albums tab, the album, its Reviews tab. */
    private View albumReviews(HomeFragmentActivity home, String title) {
        drawer(home, DrawerListItem.MY_MUSIC);
        MyMusicFragmentActivity myMusic = run.followTo(MyMusicFragmentActivity.class);
        // Index 2 is used in both pagers: My Music's Albums tab here, and the album's Reviews tab
        // at the end.
        View albums = page(myMusic, 2);
        waitForText(albums, title);
        tap(albums, title);
        AlbumFragmentActivity album = run.followTo(AlbumFragmentActivity.class);
        // Waits for the popyoular label on the album screen before switching its pager.
        waitForText(album, album.getString(R.string.popyoular));
        return page(album, 2);
    }

    // ---- J24 --------------------------------------------------------------------------------

    @Test
    public void j24AnAlbumsReviewsTabShowsItsPopScoreAndTheCritics() {
        // alice opens Polar Night's reviews, and the pop score 82 appears once they have loaded.
        View reviews = albumReviews(new CollectionSteps(run).logIn("alice"), "Polar Night");

        waitForText(reviews, "82");
        List<String> shown = texts(reviews);
        assertTrue(shown.contains("5 reviews"));
        // Because shownOrder follows the screen, passing among in a different order still checks
        // the order shown: VG, Dagbladet, The Guardian.
        assertEquals(Arrays.asList("VG", "Dagbladet", "The Guardian"),
                shownOrder(reviews, "The Guardian", "Dagbladet", "VG"));
        assertTrue(shown.contains("5/6"));
        assertTrue(shown.contains("10 days ago"));
        // The quote is expected wrapped in typographic quotes, U+201C and U+201D.
        assertTrue(shown.contains("\u201cCold, clear and beautiful\u201d"));
    }

    @Test
    public void j24ABasicUserGetsTheUpgradeOverlayInsteadOfTheReviews() {
        View reviews = albumReviews(new CollectionSteps(run).logIn("bob"), "Harbour Lights");

        // bob gets the upgrade button, and the album's score 74 must not be shown behind it.
        assertTrue(reviews.findViewById(R.id.upgradeButton).isShown());
        assertFalse(texts(reviews).contains("74"));
    }

    @Test
    public void j24AReviewRowReusedForTheOtherKindOfSourceShowsOnlyItsOwnLogo() {
        View reviews = albumReviews(new CollectionSteps(run).logIn("alice"), "Polar Night");
        waitForText(reviews, "82");
        // The list has a header, so its adapter is a HeaderViewListAdapter; positions are counted
        // on the wrapped ArrayAdapter so they match getItem.
        android.widget.ListView list = (android.widget.ListView) reviews.findViewById(R.id.listView);
        android.widget.ArrayAdapter<?> adapter = (android.widget.ArrayAdapter<?>)
                ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // These stay -1 until found; if a source appears twice, its later row wins.
        int vg = -1;
        int local = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            String source = ((com.sellenia.wamp.model.popyoular.Review) adapter.getItem(i)).getReviewSource().getName();
            vg = "VG".equals(source) ? i : vg;
            local = "Local Notes".equals(source) ? i : local;
        }

        // VG's row (its bundled logo in a border) is reused for Local Notes (a logo from the web): no border.
        View row = adapter.getView(vg, null, list);
        // Kept across the rebinding, so the asserts below watch the same ImageView as the row is
        // reused.
        android.widget.ImageView logo = (android.widget.ImageView) row.findViewById(R.id.logo);
        assertNotNull(logo.getBackground());
        // Passing row as convertView must return that same view, and this second binding must
        // clear the border the first one set.
        assertSame(row, adapter.getView(local, row, list));
        assertNull(logo.getBackground());

        // And back to VG before Local Notes' logo came: once the row is laid out and drawn, it shows VG's.
        adapter.getView(vg, row, list);
        // Width is fixed to the list's and height left free, so the logo has a real size before
        // the pre-draw dispatch. That dispatch runs whatever waits on it, and settle lets the
        // queued image loads finish.
        row.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
        logo.getViewTreeObserver().dispatchOnPreDraw();
        AppRun.settle();
        assertNotNull("VG's logo was replaced", logo.getDrawable());
        // The drawable must come from R.drawable.vg, so a late result of the Local Notes load must
        // not overwrite the rebound row.
        assertEquals(R.drawable.vg, org.robolectric.Shadows.shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    // ---- J25 --------------------------------------------------------------------------------

    @Test
    public void j25CriticsFavouritesRankAlbumsByScoreForEachPeriodAndPublication() {
        HomeFragmentActivity home = new CollectionSteps(run).logIn("alice");
        drawer(home, DrawerListItem.POPYOULAR_REVIEWS);
        CriticsFavoritesFragmentActivity critics = run.followTo(CriticsFavoritesFragmentActivity.class);

        // Opens on Recent: two or more reviews in the last weeks.
        ViewPager pager = (ViewPager) critics.findViewById(R.id.viewPager);
        // Position 1 is where the screen opens, before any tab is chosen.
        assertEquals(1, pager.getCurrentItem());
        View recent = page(critics, 1);
        waitForText(recent, "Pop score 82, based on 5 reviews");
        // Polar Night comes before Arctic Beats. Harbour Lights and Boat Song are passed in among
        // and so must be absent from this tab, or the list would differ.
        assertEquals(Arrays.asList("Polar Night", "Arctic Beats"),
                shownOrder(recent, "Arctic Beats", "Polar Night", "Harbour Lights", "Boat Song"));
        assertTrue(texts(recent).contains("Pop score 65, based on 2 reviews"));

        // Position 3 holds the last years: Boat Song leads, and Arctic Beats, passed in among,
        // must not be on this tab.
        View lastYears = page(critics, 3);
        waitForText(lastYears, "Pop score 88, based on 5 reviews");
        assertEquals(Arrays.asList("Boat Song", "Polar Night", "Harbour Lights"),
                shownOrder(lastYears, "Polar Night", "Harbour Lights", "Boat Song", "Arctic Beats"));

        // Publications of the user's country (NO); one publication ranks by its own review.
        View publications = page(critics, 0);
        waitForText(publications, "Dagbladet");
        tap(publications, "VG");
        final AggregatedReviewsFragmentActivity vg = run.followTo(AggregatedReviewsFragmentActivity.class);
        waitForText(vg, "VG: 5/6");
        // A publication list ranks by that publication's own review first, so this order need not
        // follow the pop scores.
        assertEquals(Arrays.asList("Polar Night", "Northern Hits", "Arctic Beats"),
                shownOrder(vg.getWindow().getDecorView(), "Arctic Beats", "Northern Hits", "Polar Night"));
        assertTrue(AppRun.screenTexts(vg).contains("Pop score 80"));
        assertTrue(AppRun.screenTexts(vg).contains("VG: 4/6"));

        tap(vg.getWindow().getDecorView(), "Northern Hits");
        Activity album = run.followTo(AlbumFragmentActivity.class);
        // Tapping the row opens that album; 207 is its id, and getIntExtra would return the
        // default 0 if the extra were missing.
        assertEquals(207, album.getIntent().getIntExtra("albumId", 0));
    }
}
