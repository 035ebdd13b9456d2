/*
 * Lists the user's own and favorite playlists, reusing the generic own-and-favorites list with
 * playlist arguments, its own sort key and its own empty-list text.
 */
package com.sellenia.wamp.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.sellenia.wamp.R;
import com.sellenia.wamp.factory.MiscFactory;
import com.sellenia.wamp.model.Playlist;

import java.io.Serializable;
import java.util.List;

public class AllPlaylistsFragment extends AbstractAllOwnAndFavoritesFragment<Playlist>
{
    public static final String TAG = AllPlaylistsFragment.class.getSimpleName();

    public static AllPlaylistsFragment newInstance(List<Playlist> playlists, boolean showCreateNewPlaylist)
    {
        AllPlaylistsFragment f = new AllPlaylistsFragment();

        Bundle b = new Bundle();
        b.putBoolean("endless", false);
        // The whole list travels in the arguments, so it must be a Serializable implementation
        // such as ArrayList, or this cast throws.
        b.putSerializable("list", (Serializable) playlists);
        b.putBoolean("scrollable", true);
        b.putBoolean("showCreateNewPlaylist", showCreateNewPlaylist);
        // A list layout is used unless the device is a tablet.
        b.putBoolean("useList", !MiscFactory.getInstance().isTablet());

        f.setArguments(b);
        return f;
    }

    public static AllPlaylistsFragment showInstance(FragmentManager fm, int filter, List<Playlist> playlists, boolean showCreateNewPlaylist, int containerViewId)
    {
        // The tag combines TAG with the filter, so each filter keeps its own fragment; filter 2,
        // for example, uses the tag "AllPlaylistsFragment2".
        AllPlaylistsFragment f = (AllPlaylistsFragment) fm.findFragmentByTag(TAG + filter);
        if (f == null)
        {
            f = AllPlaylistsFragment.newInstance(playlists, showCreateNewPlaylist);
            fm.beginTransaction().replace(containerViewId, f, TAG + filter).commit();
        } else
        {
            // An existing fragment for this filter is kept and given the new playlists rather than
            // replaced, and it is not re-added to any container.
            f.setPlaylists(playlists);
        }

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Assigned after super.onCreate, so the base class's onCreate runs before this key is set.
        mSortKey = "sort_own_and_favorite_playlists";
    }

    @Override
    public String getPlaceholderText()
    {
        return getString(R.string.no_own_or_favorite_playlists);
    }
}
