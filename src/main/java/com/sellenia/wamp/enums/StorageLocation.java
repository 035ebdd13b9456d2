/*
 * Maps each storage location to a display string resource and an optional path. setPath stores the
 * path on the enum constant itself, so every holder of that constant sees the last path set.
 */
package com.sellenia.wamp.enums;

import android.content.Context;

import com.sellenia.wamp.R;

public enum StorageLocation
{
    EXTERNAL(R.string.storage_external),
    INTERNAL(R.string.storage_internal),
    NOT_AVAILABLE(R.string.storage_not_available);

    private String path;
    private int stringId;

    StorageLocation(int stringId)
    {
        this.stringId = stringId;
    }

    public String getString(Context context)
    {
        return context.getString(stringId);
    }

    public String getPath()
    {
        return path;
    }

    /**
     * Returns the same constant so that a call can be chained, as in
     * INTERNAL.setPath(p).getPath().
     */
    public StorageLocation setPath(String path)
    {
        this.path = path;
        return this;
    }
}
