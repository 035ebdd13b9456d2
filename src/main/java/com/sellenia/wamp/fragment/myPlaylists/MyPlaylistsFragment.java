package com.sellenia.wamp.fragment.myPlaylists;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.sellenia.wamp.R;
import com.sellenia.wamp.factory.MiscFactory;
import com.sellenia.wamp.fragment.AllPlaylistsFragment;
import com.sellenia.wamp.model.Playlist;

import java.io.Serializable;
import java.util.List;

/**
 * The user's own playlists (the "Own" filter of My Music). It is the all-playlists view with its
 * own placeholder text; sorting, creating and the context actions are inherited.
 */
public class MyPlaylistsFragment extends AllPlaylistsFragment
{
    public static final String TAG = MyPlaylistsFragment.class.getSimpleName();

    public static MyPlaylistsFragment newInstance(List<Playlist> playlists, boolean showCreateNewPlaylist)
    {
        MyPlaylistsFragment f = new MyPlaylistsFragment();

        Bundle b = new Bundle();
        b.putBoolean("endless", false);
        // The cast throws ClassCastException unless the list's class implements Serializable.
        b.putSerializable("list", (Serializable) playlists);
        b.putBoolean("scrollable", true);
        b.putBoolean("showCreateNewPlaylist", showCreateNewPlaylist);
        // Phones get the list layout; tablets do not.
        b.putBoolean("useList", !MiscFactory.getInstance().isTablet());

        f.setArguments(b);
        return f;
    }

    public static MyPlaylistsFragment showInstance(FragmentManager fm, int filter, List<Playlist> playlists, boolean showCreateNewPlaylist, int containerViewId)
    {
        // The tag includes the filter, like the other filter views. A found instance is given the
        // new playlists instead of being replaced.
        MyPlaylistsFragment f = (MyPlaylistsFragment) fm.findFragmentByTag(TAG + filter);
        if (f == null)
        {
            f = MyPlaylistsFragment.newInstance(playlists, showCreateNewPlaylist);
            fm.beginTransaction().replace(containerViewId, f, TAG + filter).commit();
        } else
        {
            f.setPlaylists(playlists);
        }

        return f;
    }

    @Override
    public String getPlaceholderText()
    {
        return getString(R.string.no_own_playlists);
    }
}
