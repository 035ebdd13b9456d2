/*
 * Checks the adapter rules of the list and pager screens in isolation, with no server involved.
 * Before each test, setUp clears the SecurePreferences singleton and builds a fresh
 * FragmentActivity. Each test builds one adapter on that activity, feeds it plain strings or a
 * built SettingsItem, and checks counts, item positions, enabled rows, view types and the views it
 * returns.
 */
package com.sellenia.wamp.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.enums.SettingsItemType;
import com.sellenia.wamp.model.SettingsItem;
import com.sellenia.wamp.util.SecurePreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The welcome carousel without end (J02), album volumes under headings (J22), "more" lists cut to
 * a few rows (J17, J19), the gender hint (J70) and the quality spinners of Settings (J44).
 */
@RunWith(RobolectricTestRunner.class)
public class AdapterRulesTest {

    /**
     * Host for every adapter and view here; setUp builds a new one for each test.
     */
    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        // Clearing the static singleton makes the next getInstance() build a new store, so a value
        // written by one test cannot carry into another.
        Field instance = SecurePreferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @Test
    public void theEndlessPagerRepeatsTheRealPagesInOrder() {
        // Positions the wrapped adapter is asked for, in call order, to show how the endless
        // adapter maps its positions.
        final List<Integer> asked = new ArrayList<>();
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentPagerAdapter pages = new FragmentPagerAdapter(fragmentManager) {
            @Override
            public Fragment getItem(int position) {
                asked.add(position);
                return new Fragment();
            }

            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return "page " + position;
            }
        };
        // Wraps the three-page adapter so the carousel can be paged forever.
        EndlessViewPagerAdapter endless = new EndlessViewPagerAdapter(fragmentManager, pages);

        // The count is the largest int, while titles come from position modulo 3: 3 maps to page
        // 0, and 1000001 = 3 × 333333 + 2 maps to page 2.
        assertEquals(Integer.MAX_VALUE, endless.getCount());
        assertEquals("page 0", endless.getPageTitle(3));
        assertEquals("page 2", endless.getPageTitle(1000001));
        // Positions 4, 5 and 6 reduce to 1, 2 and 0, which is what the recorded list must read.
        endless.getItem(4);
        endless.getItem(5);
        endless.getItem(6);
        assertEquals(Arrays.asList(1, 2, 0), asked);
    }

    @Test
    public void volumeHeadingsAndTracksSitAtTheirListPositions() {
        // Two volumes of two tracks and one track, so with headings the list has 2 + 3 = 5 rows.
        ArrayAdapter<String> volume1 = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
                Arrays.asList("1-1", "1-2"));
        ArrayAdapter<String> volume2 = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
                Arrays.asList("2-1"));
        SectionAdapter sections = new SectionAdapter(activity);
        sections.addSection("Volume 1", volume1);
        sections.addSection("Volume 2", volume2);

        // Walks every position so the order of headings and tracks is checked in one comparison.
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < sections.getCount(); i++) {
            items.add(sections.getItem(i));
        }
        assertEquals(Arrays.<Object>asList("Volume 1", "1-1", "1-2", "Volume 2", "2-1"), items);
        // Position 3 is the second heading, so it cannot be tapped, while position 4, its track,
        // can.
        assertFalse(sections.isEnabled(3));
        assertTrue(sections.isEnabled(4));
        // Rows of different volumes and headings never share recycled views.
        assertEquals(0, sections.getItemViewType(3));
        // ListView needs every view type to be below getViewTypeCount(), or recycling fails.
        assertNotEquals(sections.getItemViewType(1), sections.getItemViewType(4));
        assertTrue(sections.getItemViewType(4) < sections.getViewTypeCount());
        // A heading row is a plain TextView that carries the volume title.
        assertEquals("Volume 2", ((TextView) sections.getView(3, null, new ListView(activity))).getText().toString());

        // A one-volume album shows no headings.
        sections.setShowHeaders(false);
        // Without headings only the three tracks count, so position 2 moves to the last track.
        assertEquals(3, sections.getCount());
        assertEquals("2-1", sections.getItem(2));
        assertTrue(sections.isEnabled(0));
    }

    @Test
    public void aCappedListShowsFewerRowsButKeepsAllItems() {
        // Five items, of which setNumberOfVisibleItems(3) lets the list show only three.
        BaseArrayAdapter<String> adapter = new BaseArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
        adapter.add(Arrays.asList("a", "b", "c", "d", "e"));

        adapter.setNumberOfVisibleItems(3);

        assertEquals(3, adapter.getCount());
        assertEquals(5, adapter.getTotalItemsCount());
        assertEquals(Arrays.asList("a", "b", "c", "d", "e"), adapter.getAllItems());
    }

    @Test
    public void theGenderHintIsShownButNotOffered() {
        // The count leaves out the hint, so asking for the row at getCount() is the only way to
        // reach it.
        SpinnerHintArrayAdapter adapter = new SpinnerHintArrayAdapter(activity, R.array.gender_items);
        ListView parent = new ListView(activity);

        assertEquals(2, adapter.getCount());
        TextView hint = (TextView) adapter.getView(adapter.getCount(), null, parent);
        assertEquals("Gender", hint.getText().toString());
        assertEquals(hint.getHintTextColors(), hint.getTextColors());
        // Passing the hint view back as the recycled view checks that an entry gets normal text
        // colours again.
        TextView entry = (TextView) adapter.getView(0, hint, parent);
        assertEquals("Male", entry.getText().toString());
        assertNotEquals(entry.getHintTextColors(), entry.getTextColors());
    }

    @Test
    public void aQualitySpinnerShowsTheStoredChoiceWithinItsEntriesAndStoresANewOne() {
        // Stores 2 under the key the item reads, while the item's default is 1; the spinner is
        // then expected at position 1.
        SecurePreferences.getInstance().putInt("offline_quality", 2).apply();
        SettingsItem item = new SettingsItem.Builder(activity, SettingsItemType.SOUND_QUALITY_OFFLINE)
                .setTitle("Download quality")
                .setSpinnerArrayResId(R.array.audio_encoding_items_high)
                .setSpinnerSelectedItemKey("offline_quality")
                .setSpinnerDefaultValue(1)
                .build();
        SettingsItemArrayAdapter<SettingsItem> adapter = new SettingsItemArrayAdapter<>(activity);
        adapter.add(item);

        View row = adapter.getView(0, null, new ListView(activity));
        Spinner spinner = (Spinner) row.findViewById(R.id.settingsSpinner);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(1, spinner.getSelectedItemPosition());

        // Calls the listener directly, as a user pick of the first entry; the -1 fallback tells a
        // missing key apart from a stored 0.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 0, 0);
        assertEquals(0, SecurePreferences.getInstance().getInt("offline_quality", -1));
    }
}
