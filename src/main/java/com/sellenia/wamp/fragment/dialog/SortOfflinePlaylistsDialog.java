/*
 * Lets the user choose how offline playlists are sorted. The index stored under the fixed key
 * sort_offline_playlists is preselected, and a choice writes the new index under that key and then
 * tells the listener.
 */
package com.sellenia.wamp.fragment.dialog;

import android.content.DialogInterface;

import com.sellenia.wamp.R;
import com.sellenia.wamp.interfaces.SortChangedListener;
import com.sellenia.wamp.util.SecurePreferences;

public class SortOfflinePlaylistsDialog extends SingleChoiceDialog
{
    private SortChangedListener listener;

    public SortOfflinePlaylistsDialog(SortChangedListener listener)
    {
        // The key read here must match the one onClick writes; the default 0 checks the first
        // entry.
        super(R.string.sort, R.array.offline_playlists_sort, SecurePreferences.getInstance().getInt("sort_offline_playlists", 0));
        this.listener = listener;
    }

    public SortOfflinePlaylistsDialog()
    {
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Picking the second entry stores 1, so the next dialog opens with it checked.
        SecurePreferences.getInstance().putInt("sort_offline_playlists", which).apply();

        // The no-argument constructor leaves the listener null.
        if (this.listener != null)
        {
            this.listener.onSortChanged();
        }
    }
}
