/*
 * Lets the user choose how offline albums are sorted. The index stored under the fixed key
 * sort_offline_albums is preselected, and a choice writes the new index under that key and then
 * tells the listener.
 */
package com.sellenia.wamp.fragment.dialog;

import android.content.DialogInterface;

import com.sellenia.wamp.R;
import com.sellenia.wamp.interfaces.SortChangedListener;
import com.sellenia.wamp.util.SecurePreferences;

public class SortOfflineAlbumsDialog extends SingleChoiceDialog
{
    private SortChangedListener listener;

    public SortOfflineAlbumsDialog(SortChangedListener listener)
    {
        // The key read here must match the one onClick writes; the default 0 checks the first
        // entry.
        super(R.string.sort, R.array.offline_albums_sort, SecurePreferences.getInstance().getInt("sort_offline_albums", 0));
        this.listener = listener;
    }

    public SortOfflineAlbumsDialog()
    {
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Picking the second entry stores 1, so the next dialog opens with it checked.
        SecurePreferences.getInstance().putInt("sort_offline_albums", which).apply();

        // The no-argument constructor leaves the listener null.
        if (this.listener != null)
        {
            this.listener.onSortChanged();
        }
    }
}
