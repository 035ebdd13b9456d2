/*
 * Lets the user choose how favorite playlists are sorted. The index stored under sortKey is
 * preselected, and a choice writes the new index under the same key and then tells the listener.
 */
package com.sellenia.wamp.fragment.dialog;

import android.content.DialogInterface;

import com.sellenia.wamp.R;
import com.sellenia.wamp.interfaces.SortChangedListener;
import com.sellenia.wamp.util.SecurePreferences;

public class SortFavoritePlaylistsDialog extends SingleChoiceDialog
{
    private SortChangedListener listener;
    private String sortKey;

    public SortFavoritePlaylistsDialog(SortChangedListener listener, String sortKey)
    {
        // The stored index, or 0 when none is saved, becomes the checked item.
        super(R.string.sort, R.array.favorite_playlists_sort, SecurePreferences.getInstance().getInt(sortKey, 0));
        this.listener = listener;
        this.sortKey = sortKey;
    }

    public SortFavoritePlaylistsDialog()
    {
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Picking the third entry stores 2, so the next dialog opens with it checked.
        SecurePreferences.getInstance().putInt(this.sortKey, which).apply();

        // The no-argument constructor leaves the listener null.
        if (this.listener != null)
        {
            this.listener.onSortChanged();
        }
    }
}
